/*
 * Builds and checks the byte layouts exchanged with the vehicle: the length prefix, app messages
 * made of a one-byte header, the 16-byte challenge, the 1-byte ack, and the command payload that
 * joins the token, the command and the signature.
 */
package com.selralin.keyless

/** Prefixes the bytes with their count, as 2 bytes big-endian. */
internal fun ByteArray.withLength() = byteArrayOf((size shr 8).toByte(), size.toByte()) + this

class ClientMessage(val deviceCommandMessage: ByteArray, val keylessTokenInfo: KeylessTokenInfo)

/**
 * bytes holds the header followed by the payload; without a payload it is the header byte alone.
 */
open class AppToDeviceMessage(header: Byte, payload: ByteArray = ByteArray(0)) {
    val bytes = byteArrayOf(header) + payload
}

/** Asks the vehicle for a challenge. */
class AppToDeviceMessageRequest : AppToDeviceMessage(0x01)

class IncomingChallenge(data: ByteArray) {
    init {
        require(data.size == 16)
    }

    val randomBytes = data
}

class IncomingChallengeAck(data: ByteArray) {
    init {
        require(data.size == 1)
    }

    val ackValue = data[0].toInt()
}

/**
 * Example: token [42], command [3] and a 70-byte signature give 0,1,42 then 0,1,3 then 0,70 and
 * the signature, 78 bytes in all.
 */
class DeviceCommandPayload private constructor(val bytes: ByteArray) {
    companion object {
        fun buildDeviceCommandPayload(
            token: KeylessTokenInfo,
            deviceCommandMessage: ByteArray,
            signature: ByteArray
        ) = DeviceCommandPayload(
            token.reservationToken.withLength() + deviceCommandMessage.withLength() + signature.withLength()
        )
    }
}
