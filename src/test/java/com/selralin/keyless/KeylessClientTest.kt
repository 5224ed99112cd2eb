/*
 * Checks KeylessClient with the JsHost module as its delegate, so the client's outcomes show up in
 * host.errors; it also checks that connect throws for malformed tokens.
 */
package com.selralin.keyless

import com.priledor.selralin.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeylessClientTest {
    private val host = JsHost()
    private val client = KeylessClient(RuntimeEnvironment.getApplication(), Logger {})

    @Test
    fun operationsRunInEnumOrderAndOnlyRefusedOnesComeBack() {
        client.delegate = host.module
        client.connect(host.token)
        host.idle()
        // The set is sent in enum order as CHECK_IN, LOCK, CHECK_OUT, and only the item with a
        // nonzero value, code 3, reaches the error list.
        client.execute(setOf(Operation.LOCK, Operation.CHECK_OUT, Operation.CHECK_IN), host.token)
        assertEquals("""[{"code":"3","value":"1"}]""", host.errors.last())
    }

    @Test
    fun malformedTokensAreRefused() {
        // The first token fails Base64 decoding and the second decodes but is not a PKCS#8 key;
        // both end as MalformedTokenError.
        for (token in listOf("!!.AAAA", "AAAA.AAAA")) {
            assertThrows(KeylessTokenInfo.MalformedTokenError::class.java) { client.connect(token) }
        }
    }
}
