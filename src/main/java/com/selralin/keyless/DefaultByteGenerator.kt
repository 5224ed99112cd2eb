/*
 * Produces random byte arrays of the requested size from a SecureRandom source.
 */
package com.selralin.keyless

import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class DefaultByteGenerator : ByteGenerator {
    private val random = SecureRandom().asKotlinRandom()

    override fun generate(size: Int) = random.nextBytes(size)
}
