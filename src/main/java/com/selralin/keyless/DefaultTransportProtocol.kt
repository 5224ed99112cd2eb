/*
 * Runs a GATT server and talks to one vehicle. open builds a notify characteristic and a write
 * characteristic, opens the server and advertises, and the first device that connects becomes the
 * peer and stops the advertising. send queues the framed chunks and sends one more on each
 * onNotificationSent; a new send replaces any queue that is still pending. Writes from the vehicle
 * collect in incoming until a whole frame has arrived. close resets the device, the queue and the
 * buffer, and closeUnexpectedly calls close before it tells the delegate.
 */
package com.selralin.keyless

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid

/**
 * The phone is the peripheral: it advertises the keyless service from a GATT server, sends by
 * notifying appToDevice and receives the vehicle's writes to deviceToApp. Each message is framed
 * with its length as 2 bytes big-endian and cut into chunks of at most 20 bytes.
 */
class DefaultTransportProtocol(
    private val log: Logger,
    private val bLeAdapter: BLeAdapter
) : TransportProtocol {

    /**
     * The errors that reach the delegate. The objects are singletons, so tests can compare them by
     * identity, and AdvertiseError carries the advertiser's failure code.
     */
    sealed class DefaultTransportProtocolError : Error() {
        object BLeUnavailableError : DefaultTransportProtocolError()
        object BluetoothOffError : DefaultTransportProtocolError()
        class AdvertiseError(val errorCode: Int) : DefaultTransportProtocolError()
        object DisconnectedError : DefaultTransportProtocolError()
        object SendError : DefaultTransportProtocolError()
        object MalformedFrameError : DefaultTransportProtocolError()
    }

    constructor(context: Context, log: Logger) : this(log, DefaultBLeAdapter(context))

    override var delegate: TransportProtocolDelegate? = null

    /**
     * Only open sets this; sendNextChunk reads it after it finds a connected device, and only the
     * server callback that open installs can set a device.
     */
    private lateinit var appToDevice: BluetoothGattCharacteristic
    /**
     * The connected vehicle. It is null before a connection and after close; while it is null any
     * send fails and a disconnect from any device is ignored.
     */
    private var device: BluetoothDevice? = null
    /**
     * Chunks of the message being sent, or null when no send is in progress; a late notification
     * callback then does nothing in sendNextChunk and failToSend.
     */
    private var outgoingChunks: ArrayDeque<ByteArray>? = null
    /**
     * The bytes received since the last complete frame, with the 2 length bytes still at the
     * front.
     */
    private var incoming = ByteArray(0)

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) =
            closeUnexpectedly(DefaultTransportProtocolError.AdvertiseError(errorCode))
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            log.d("#onConnectionStateChange $newState")
            // A new connection replaces any device already stored, then advertising stops so the
            // service is no longer offered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                this@DefaultTransportProtocol.device = device
                bLeAdapter.connect(device)
                bLeAdapter.stopAdvertisement(advertiseCallback)
                delegate?.onProtocolOpen(this@DefaultTransportProtocol)
            } else if (device == this@DefaultTransportProtocol.device) {
                closeUnexpectedly(DefaultTransportProtocolError.DisconnectedError)
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // One failed notification drops the rest of the message and reports SendError.
            if (status == BluetoothGatt.GATT_SUCCESS) sendNextChunk() else failToSend()
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            // The write is acknowledged before its value is parsed, so a malformed frame still
            // gets its response.
            if (responseNeeded) bLeAdapter.sendReceivedWriteRequest(device, requestId)
            receive(value)
        }
    }

    /** An open transport is closed first. */
    override fun open(configuration: BLeSocketConfiguration) {
        // Closing first drops any earlier server, advertisement, device and buffers, so open can
        // be called again on the same object.
        close()
        // When Bluetooth LE is missing or off, the error goes through onProtocolClosedUnexpectedly
        // and no server is opened.
        if (!bLeAdapter.isBLeSupported || !bLeAdapter.isEnabled) {
            delegate?.onProtocolClosedUnexpectedly(this, DefaultTransportProtocolError.BLeUnavailableError)
            return
        }
        bLeAdapter.registerForAdapterStateChanges { isEnabled ->
            if (!isEnabled) closeUnexpectedly(DefaultTransportProtocolError.BluetoothOffError)
        }
        // The characteristic that carries the app's chunks; it is kept in a field because
        // sendNextChunk sets its value before each notification.
        appToDevice = BluetoothGattCharacteristic(
            configuration.appToDeviceCharacteristicUuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        val service = BluetoothGattService(configuration.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(appToDevice)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                configuration.deviceToAppCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        // The server opens before advertising starts, so a vehicle that connects from the
        // advertisement finds the service already in place.
        bLeAdapter.open(service, gattServerCallback)
        bLeAdapter.advertise(
            AdvertiseSettings.Builder().setConnectable(true).build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(configuration.serviceUuid)).build(),
            advertiseCallback
        )
    }

    override fun close() {
        bLeAdapter.unregisterForAdapterStateChanges()
        bLeAdapter.stopAdvertisement(advertiseCallback)
        device?.let {
            // The field is cleared before cancelConnection, so a disconnect callback caused by the
            // cancel no longer matches it and does not trigger closeUnexpectedly.
            device = null
            bLeAdapter.cancelConnection(it)
        }
        // With the queue gone, any later onNotificationSent stops at the null check in
        // sendNextChunk or failToSend.
        outgoingChunks = null
        incoming = ByteArray(0)
        bLeAdapter.close()
    }

    override fun send(data: ByteArray) {
        // Example: 25 bytes gain the prefix 0x00 0x19 and become 27, sent as chunks of 20 and 7
        // bytes. An empty array still sends its 2-byte prefix.
        outgoingChunks = ArrayDeque(data.withLength().asList().chunked(CHUNK_SIZE) { it.toByteArray() })
        sendNextChunk()
    }

    /** Called again by each onNotificationSent until every chunk of the message is out. */
    private fun sendNextChunk() {
        // No queue means this callback belongs to a message that has already finished or been
        // dropped.
        val chunks = outgoingChunks ?: return
        // With no connected device the send fails at once instead of waiting.
        val device = device ?: return failToSend()
        val chunk = chunks.removeFirstOrNull()
        // An empty queue means the last chunk's notification succeeded, so the whole message
        // counts as sent.
        if (chunk == null) {
            outgoingChunks = null
            delegate?.onProtocolSend(this)
        } else {
            // The adapter's notify call takes only the device and the characteristic, so the chunk
            // must be stored on the characteristic first.
            @Suppress("DEPRECATION")
            appToDevice.setValue(chunk)
            bLeAdapter.notifyCharacteristicChanged(device, appToDevice)
        }
    }

    private fun failToSend() {
        // Reports at most once per message: the null check and the reset stop a second failure for
        // the same send.
        outgoingChunks ?: return
        outgoingChunks = null
        delegate?.onProtocolFailToSend(this, DefaultTransportProtocolError.SendError)
    }

    /**
     * Example: the writes [0,3,1] and then [2,3] give length 3 and deliver [1,2,3] on the second
     * write. A write that runs past the frame's length drops the whole frame, so two frames must
     * not share one write.
     */
    private fun receive(value: ByteArray) {
        incoming += value
        if (incoming.size < 2) return
        // Masking with 0xFF keeps a byte such as 0x80 from becoming negative, so the length runs
        // from 0 to 65535.
        val length = ((incoming[0].toInt() and 0xFF) shl 8) or (incoming[1].toInt() and 0xFF)
        val message = incoming.copyOfRange(2, incoming.size)
        if (message.size < length) return
        // The buffer is cleared before the delegate is called, both for a good frame and for a
        // malformed one, so the next write starts a new frame.
        incoming = ByteArray(0)
        if (message.size > length) {
            delegate?.onProtocolFailToReceive(this, DefaultTransportProtocolError.MalformedFrameError)
        } else {
            delegate?.onProtocolReceive(this, message)
        }
    }

    /**
     * close runs before the delegate is told, so a delegate that reopens from this callback starts
     * from a closed transport.
     */
    private fun closeUnexpectedly(error: Error) {
        log.d("#closeUnexpectedly $error")
        close()
        delegate?.onProtocolClosedUnexpectedly(this, error)
    }

    private companion object {
        /**
         * Every chunk has this many bytes, except the last one, which may be shorter.
         */
        const val CHUNK_SIZE = 20
    }
}
