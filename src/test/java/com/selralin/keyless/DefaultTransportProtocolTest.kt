/*
 * Runs DefaultTransportProtocol on the Robolectric Bluetooth of a JsHost phone and records the
 * delegate events in order: open, received frames as byte lists, and errors. The transport opens
 * in init, so each test starts with the server open and advertising.
 */
package com.selralin.keyless

import com.priledor.selralin.JsHost
import com.selralin.keyless.DefaultTransportProtocol.DefaultTransportProtocolError
import com.selralin.vehicle.VehicleGattServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DefaultTransportProtocolTest {
    private val host = JsHost()
    private val events = mutableListOf<Any>()
    private val transport = DefaultTransportProtocol(RuntimeEnvironment.getApplication(), Logger {})

    init {
        transport.delegate = object : TransportProtocolDelegate {
            override fun onProtocolOpen(protocol: TransportProtocol) { events += "open" }
            override fun onProtocolSend(protocol: TransportProtocol) = Unit
            override fun onProtocolFailToSend(protocol: TransportProtocol, error: Error) { events += error }
            override fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray) { events.add(dataReceived.toList()) }
            override fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error) { events += error }
            override fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error) = Unit
        }
        transport.open(BLeSocketConfiguration())
    }

    @Test
    fun framesAreReassembledAcrossChunksAndRefusedWhenLongerThanTheirLength() {
        // Idling lets the vehicle connect, so open is recorded before any write.
        host.idle()
        // [0,3,1] and [2,3] together make one frame of length 3; [0,1,5,6] claims 1 byte but
        // carries 2, so it is refused.
        VehicleGattServer.writeChunks(byteArrayOf(0, 3, 1), byteArrayOf(2, 3), byteArrayOf(0, 1, 5, 6))
        assertEquals(listOf("open", listOf<Byte>(1, 2, 3), DefaultTransportProtocolError.MalformedFrameError), events)
    }

    @Test
    fun sendWithNoVehicleFails() {
        // Without an idle no vehicle is connected, so sendNextChunk fails at once.
        transport.send(byteArrayOf(1))
        assertEquals(listOf(DefaultTransportProtocolError.SendError), events)
    }
}
