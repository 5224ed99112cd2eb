package com.selralin.keyless

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * A keyless token: Base64 of the reservation token, ".", then Base64 of the reservation's PKCS#8
 * EC private key. The reservation token is opaque here and forwarded to the vehicle.
 */
class KeylessTokenInfo(token: String) {

    object MalformedTokenError : Error()

    val reservationToken: ByteArray
    val reservationPrivateKey: PrivateKey

    init {
        try {
            // Exactly one "." is allowed, so the split must give two parts.
            val (reservation, privateKey) = token.split(".").also { require(it.size == 2) }
            reservationToken = Base64.getDecoder().decode(reservation)
            reservationPrivateKey = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)))
        } catch (error: Exception) {
            throw MalformedTokenError
        }
    }
}
