/*
 * Puts the Bluetooth LE calls that DefaultTransportProtocol needs behind one interface: checks of
 * adapter state and support, a callback for adapter state changes, advertising, opening and
 * closing a GATT server, connecting or cancelling a device, notifying a characteristic and
 * answering a write. The transport's open registers for state changes, opens the server and then
 * advertises, and its close undoes these steps.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings

interface BLeAdapter {
    val isEnabled: Boolean
    val isBLeSupported: Boolean
    val isBLeAdvertisingSupported: Boolean
    fun registerForAdapterStateChanges(callback: (isEnabled: Boolean) -> Unit)
    fun unregisterForAdapterStateChanges()
    fun advertise(settings: AdvertiseSettings, advertiseData: AdvertiseData, callback: AdvertiseCallback)
    fun stopAdvertisement(callback: AdvertiseCallback)
    fun open(service: BluetoothGattService, callback: BluetoothGattServerCallback)
    fun close()
    fun connect(bluetoothDevice: BluetoothDevice)
    fun cancelConnection(bluetoothDevice: BluetoothDevice)
    fun notifyCharacteristicChanged(bluetoothDevice: BluetoothDevice, characteristic: BluetoothGattCharacteristic)
    /**
     * Answers a write that asked for a response; the transport calls it before it parses the
     * written value.
     */
    fun sendReceivedWriteRequest(bluetoothDevice: BluetoothDevice, requestId: Int)
}
