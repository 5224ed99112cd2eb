/*
 * Wraps the Android Bluetooth manager so callers can check BLE support, follow adapter on/off
 * changes, advertise, and run one GATT server. To watch state changes, the object registers itself
 * as a broadcast receiver for adapter state changes and passes the current enabled flag to the
 * single stored callback. The connect, cancel, notify and response calls all act on the server
 * created by open, and do nothing while that reference is null. Advertising calls are skipped when
 * no LE advertiser is available.
 */
package com.selralin.keyless

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

class DefaultBLeAdapter(val context: Context) : BroadcastReceiver(), BLeAdapter {

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Non-null exactly while this receiver is registered, so unregister uses it as the "is
     * registered" flag.
     */
    private var stateChangeCallback: ((isEnabled: Boolean) -> Unit)? = null
    /**
     * Set by open; connection, notification and response calls go through it and are skipped while
     * it is null.
     */
    private var gattServer: BluetoothGattServer? = null

    @get:SuppressLint("MissingPermission")
    override val isEnabled: Boolean
        get() = bluetoothManager.adapter?.isEnabled ?: false

    @get:SuppressLint("MissingPermission")
    override val isBLeSupported: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    @get:SuppressLint("MissingPermission")
    @get:TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override val isBLeAdvertisingSupported: Boolean
        get() = bluetoothManager.adapter?.bluetoothLeAdvertiser != null

    override fun onReceive(context: Context, intent: Intent) {
        // Reads the enabled flag at delivery time instead of parsing the intent extras, so
        // in-between states such as turning on report false.
        stateChangeCallback?.invoke(isEnabled)
    }

    override fun registerForAdapterStateChanges(callback: (isEnabled: Boolean) -> Unit) {
        // Unregistering first keeps the receiver registered at most once and replaces any earlier
        // callback.
        unregisterForAdapterStateChanges()
        stateChangeCallback = callback
        context.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun unregisterForAdapterStateChanges() {
        stateChangeCallback?.let {
            stateChangeCallback = null
            context.unregisterReceiver(this)
        }
    }

    @SuppressLint("MissingPermission")
    override fun advertise(
        settings: AdvertiseSettings,
        advertiseData: AdvertiseData,
        callback: AdvertiseCallback
    ) {
        if (isBLeAdvertisingSupported) {
            // The adapter and advertiser are non-null here, because the check above is true only
            // when both exist.
            bluetoothManager.adapter.bluetoothLeAdvertiser.startAdvertising(settings, advertiseData, callback)
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopAdvertisement(callback: AdvertiseCallback) {
        if (isBLeAdvertisingSupported) {
            bluetoothManager.adapter.bluetoothLeAdvertiser.stopAdvertising(callback)
        }
    }

    @SuppressLint("MissingPermission")
    override fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback) {
        // Service registration completes asynchronously, and the result is reported through the
        // callback's onServiceAdded.
        gattServer = bluetoothManager.openGattServer(context, callback).also {
            it.addService(service)
        }
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        gattServer?.apply {
            clearServices()
            close()
        }
    }

    @SuppressLint("MissingPermission")
    override fun connect(bluetoothDevice: BluetoothDevice) {
        // autoConnect false makes a direct connection attempt rather than waiting for the device
        // to appear.
        gattServer?.connect(bluetoothDevice, false)
    }

    @SuppressLint("MissingPermission")
    override fun cancelConnection(bluetoothDevice: BluetoothDevice) {
        gattServer?.cancelConnection(bluetoothDevice)
    }

    @SuppressLint("MissingPermission")
    override fun notifyCharacteristicChanged(
        bluetoothDevice: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic
    ) {
        // Passing false for confirm sends a notification, not an indication.
        gattServer?.notifyCharacteristicChanged(bluetoothDevice, characteristic, false)
    }

    @SuppressLint("MissingPermission")
    override fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int) {
        // Acknowledges the write with the given request id: success status, offset 0 and no value.
        gattServer?.sendResponse(bluetoothDevice, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
    }
}
