package com.selralin.keyless

import android.content.Context
import com.selralin.keyless.statusdataerror.StatusDataError
import com.selralin.keyless.statusdataerror.StatusDataErrorItem

/**
 * Connects to the vehicle with a keyless token and has it carry out operations; every outcome
 * reaches the delegate.
 */
class KeylessClient(
    private val log: Logger,
    private val commandProtocol: CommandProtocol
) : CommandProtocolDelegate {

    /**
     * Runs DefaultCommandProtocol over the device's Bluetooth.
     */
    constructor(context: Context, log: Logger) : this(log, DefaultCommandProtocol(context, log))

    var delegate: KeylessClientDelegate? = null

    var isConnected = false
        private set

    /**
     * The set of the last execute, handed back with any failure.
     */
    private var operations = emptySet<Operation>()

    init {
        // The client takes the protocol's only delegate slot; another delegate set there would cut
        // the client off.
        commandProtocol.delegate = this
    }

    /** Throws an [Error] for a malformed token; otherwise waits for the vehicle to connect. */
    fun connect(token: String) {
        // Parsed only so that a malformed token throws here; it is not kept, and execute takes the
        // token again.
        KeylessTokenInfo(token)
        commandProtocol.open(BLeSocketConfiguration())
    }

    fun disconnect() {
        // Cleared here because close itself does not call onProtocolClosedUnexpectedly.
        isConnected = false
        commandProtocol.close()
    }

    @Throws(Error::class)
    fun execute(operations: Set<Operation>, token: String) {
        log.d("#execute $operations")
        val message = ClientMessage(
            Operation.values().filter { it in operations }.map { it.code }.toByteArray(),
            KeylessTokenInfo(token)
        )
        // Set only after the token parsed, so a throw keeps the previous set.
        this.operations = operations
        commandProtocol.send(message)
    }

    override fun onProtocolOpen(protocol: CommandProtocol) {
        isConnected = true
        delegate?.onClientConnect(this)
    }

    override fun onProtocol(protocol: CommandProtocol, error: Error) {
        delegate?.onClientOperationsFailed(operations, error)
    }

    /** The result holds an (operation code, value) byte pair per operation; value 0 is done. */
    override fun onProtocol(protocol: CommandProtocol, data: ByteArray) {
        // An odd last byte forms no pair and is dropped; bytes 1, 0, 3, 1 give one failed item,
        // code 3 with value 1.
        val failedItems = data.toList().windowed(2, 2)
            .filter { (_, value) -> value != 0.toByte() }
            .map { (code, value) -> StatusDataErrorItem(code.toInt(), value.toInt()) }
        if (failedItems.isEmpty()) delegate?.onClientOperationsSucceed()
        else delegate?.onClientOperationsFailed(operations, StatusDataError(failedItems))
    }

    override fun onProtocolClosedUnexpectedly(protocol: CommandProtocol, error: Error) {
        isConnected = false
        delegate?.onClientDisconnectedUnexpectedly(this, error)
    }
}
