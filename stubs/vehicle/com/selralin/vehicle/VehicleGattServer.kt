// Stand-in for the vehicle's keyless device, which cannot be had here: a Robolectric shadow of
// BluetoothGattServer. It connects once the phone advertises the keyless service, reads the
// phone's notifications and answers by write requests: a 16-byte challenge, the ack of the signed
// command (1 for a foreign token or a bad signature), then an (operation, value) pair per operation.
package com.selralin.vehicle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.DefaultByteGenerator
import java.security.PublicKey
import java.security.Signature
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer

@Implements(BluetoothGattServer::class)
class VehicleGattServer : ShadowBluetoothGattServer() {
    private val configuration = BLeSocketConfiguration()
    private var received = ByteArray(0)
    private var challenge = ByteArray(0)
    private var requestId = 0

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        // Connects later, as a vehicle in range does once it sees the advertisement.
        Handler(Looper.getMainLooper()).post {
            val advertised = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser).lastAdvertisingData
            if (!isClosed && ParcelUuid(configuration.serviceUuid) in advertised?.serviceUuids.orEmpty()) {
                link = this
                notifyConnection(vehicle())
            }
        }
        return super.addService(service)
    }

    /**
     * Unlike Android, which calls onNotificationSent later once the stack has sent the value, this
     * calls it before returning and always returns SUCCESS. It also ignores confirm, though on
     * Android true asks for an indication.
     */
    @Implementation
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        confirm: Boolean,
        value: ByteArray
    ): Int {
        received += value
        gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
        if (received.size >= 2 && received.size - 2 >= lengthAt(received, 0)) {
            val message = received.copyOfRange(2, received.size)
            received = ByteArray(0)
            answer(message)
        }
        return BluetoothStatusCodes.SUCCESS
    }

    private fun answer(message: ByteArray) {
        if (message[0].toInt() == 0x01) {
            challenge = DefaultByteGenerator().generate(16)
            write(challenge)
        } else if (message[0].toInt() == -128) {
            var at = 1
            val (token, command, signature) = List(3) {
                val size = lengthAt(message, at)
                at += 2 + size
                message.copyOfRange(at - size, at)
            }
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey)
            verifier.update(command + challenge)
            val accepted = token contentEquals reservationToken && runCatching { verifier.verify(signature) }.getOrDefault(false)
            write(byteArrayOf(if (accepted) 0 else 1))
            if (accepted) write(command.flatMap { listOf(it, apply(it)) }.toByteArray())
        }
    }

    private fun write(message: ByteArray) =
        (byteArrayOf(0, message.size.toByte()) + message).asList().chunked(20).forEach { writeChunk(it.toByteArray()) }

    private fun writeChunk(chunk: ByteArray) {
        val characteristic = getService(configuration.serviceUuid).getCharacteristic(configuration.deviceToAppCharacteristicUuid)
        notifyOnCharacteristicWriteRequest(vehicle(), requestId++, characteristic, false, true, 0, chunk)
    }

    companion object {
        private var reservationToken = ByteArray(0)
        private var publicKey: PublicKey? = null
        private var link: VehicleGattServer? = null
        var checkedIn = false
        var locked = true
        var ignitionEnabled = false

        /** Accepts commands for this reservation only; the vehicle is checked out and locked. */
        fun provision(token: ByteArray, reservationPublicKey: PublicKey) {
            reservationToken = token
            publicKey = reservationPublicKey
            link = null
            checkedIn = false
            locked = true
            ignitionEnabled = false
        }

        fun dropLink() = link?.notifyDisconnection(vehicle())

        /** Writes raw chunks, framed or not, as the vehicle. */
        fun writeChunks(vararg chunks: ByteArray) = chunks.forEach { link?.writeChunk(it) }

        private fun vehicle() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:1B:2C:3D:4E:5F")

        private fun lengthAt(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) + (bytes[at + 1].toInt() and 0xFF)

        /** Answers 0 when done; all but CHECK_IN (1) need the vehicle checked in. */
        private fun apply(code: Byte): Byte {
            if (code.toInt() != 1 && !checkedIn) return 1
            when (code.toInt()) {
                1 -> checkedIn = true
                2 -> checkedIn = false
                3 -> locked = true
                4 -> locked = false
                5 -> ignitionEnabled = false
                6 -> ignitionEnabled = true
            }
            return 0
        }
    }
}
