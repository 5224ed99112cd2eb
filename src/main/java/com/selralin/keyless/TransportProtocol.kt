/*
 * Moves raw byte frames between the app and the vehicle. After open, each send ends in
 * onProtocolSend once all of it is out, or in onProtocolFailToSend, and received frames and errors
 * arrive on the delegate.
 */
package com.selralin.keyless

interface TransportProtocol {
    var delegate: TransportProtocolDelegate?
    fun open(configuration: BLeSocketConfiguration)
    fun close()
    fun send(data: ByteArray)
}

interface TransportProtocolDelegate {
    fun onProtocolOpen(protocol: TransportProtocol)
    fun onProtocolSend(protocol: TransportProtocol)
    fun onProtocolFailToSend(protocol: TransportProtocol, error: Error)
    fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray)
    fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error)
    fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error)
}
