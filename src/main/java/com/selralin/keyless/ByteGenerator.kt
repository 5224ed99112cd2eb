/*
 * Returns a new byte array that has the requested size.
 */
package com.selralin.keyless

interface ByteGenerator {
    fun generate(size: Int): ByteArray
}
