/*
 * Checks DefaultCommandProtocol against a transport that only records the frames it is given, with
 * the transport callbacks called by hand. sendWithChallenge sends a message, plays the transport's
 * success callback and then delivers a challenge. The tests check that a challenge of the wrong
 * size or a nonzero ack reports exactly one error, and that a send while another is pending sends
 * nothing.
 */
package com.selralin.keyless

import com.priledor.selralin.newKeyPair
import com.priledor.selralin.tokenOf
import com.selralin.keyless.DefaultCommandProtocol.DefaultCommandProtocolError
import org.junit.Assert.assertEquals
import org.junit.Test

class DefaultCommandProtocolTest {
    private val sent = mutableListOf<ByteArray>()
    private val errors = mutableListOf<Error>()
    private val transport = object : TransportProtocol {
        override var delegate: TransportProtocolDelegate? = null
        override fun open(configuration: BLeSocketConfiguration) = Unit
        override fun close() = Unit
        // Each frame is recorded instead of sent, so the tests count frames in sent.
        override fun send(data: ByteArray) { sent += data }
    }
    private val protocol = DefaultCommandProtocol(Logger {}, DefaultChallengeSigner(), transport)
    private val message = ClientMessage(byteArrayOf(3), KeylessTokenInfo(tokenOf(byteArrayOf(1), newKeyPair())))

    init {
        protocol.delegate = object : CommandProtocolDelegate {
            override fun onProtocolOpen(protocol: CommandProtocol) = Unit
            override fun onProtocol(protocol: CommandProtocol, error: Error) { errors += error }
            override fun onProtocol(protocol: CommandProtocol, data: ByteArray) = Unit
            override fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error) = Unit
        }
    }

    private fun sendWithChallenge(challenge: ByteArray) {
        protocol.send(message)
        // Plays the transport's success callback for the first frame before the challenge arrives.
        protocol.onProtocolSend(transport)
        protocol.onProtocolReceive(transport, challenge)
    }

    @Test
    fun malformedChallengeEndsTheCommand() {
        // 15 bytes, one short of the 16 that IncomingChallenge requires.
        sendWithChallenge(ByteArray(15))
        // This second send goes out, so after the error the failed command is no longer pending:
        // two frames in all.
        protocol.send(message)
        assertEquals(listOf(DefaultCommandProtocolError.MalformedDataError), errors)
        assertEquals(2, sent.size)
    }

    @Test
    fun nonzeroAckEndsTheCommand() {
        // A 16-byte challenge passes the size check; the one-byte ack of 1 that follows ends in
        // AckError.
        sendWithChallenge(ByteArray(16))
        protocol.onProtocolSend(transport)
        protocol.onProtocolReceive(transport, byteArrayOf(1))
        assertEquals(listOf(DefaultCommandProtocolError.AckError), errors)
    }

    @Test
    fun sendWhilePendingIsDropped() {
        protocol.send(message)
        // The second send is dropped because the first is still waiting for its challenge.
        protocol.send(message)
        assertEquals(1, sent.size)
    }
}
