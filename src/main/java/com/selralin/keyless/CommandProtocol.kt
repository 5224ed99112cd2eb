/*
 * Sends a ClientMessage to the vehicle over a socket that the configuration opens; the delegate
 * hears of the opening, of errors, of result data and of unexpected closes.
 */
package com.selralin.keyless

interface CommandProtocol {
    var delegate: CommandProtocolDelegate?
    fun open(configuration: BLeSocketConfiguration)
    fun close()
    fun send(message: ClientMessage)
}

interface CommandProtocolDelegate {
    fun onProtocolOpen(protocol: CommandProtocol)
    fun onProtocol(protocol: CommandProtocol, error: Error)
    fun onProtocol(protocol: CommandProtocol, data: ByteArray)
    fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error)
}
