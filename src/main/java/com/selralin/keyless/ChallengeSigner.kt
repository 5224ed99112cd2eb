/*
 * Signs a message with a private key using SHA256withECDSA, so the key must be an EC key; Java
 * returns the signature DER-encoded.
 */
package com.selralin.keyless

import java.security.PrivateKey
import java.security.Signature

interface ChallengeSigner {
    fun sign(message: ByteArray, privateKey: PrivateKey): ByteArray
}

class DefaultChallengeSigner : ChallengeSigner {
    override fun sign(message: ByteArray, privateKey: PrivateKey): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(message)
            sign()
        }
}
