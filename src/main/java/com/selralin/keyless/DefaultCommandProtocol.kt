/*
 * Runs one signed command at a time over a transport protocol, as a fixed sequence driven by the
 * transport's callbacks. send stores the command and sends only a request-to-send. Each confirmed
 * send then advances the state, and incoming data is read according to the current state. A
 * challenge is signed with the command and sent back, an acknowledgement is checked, and the final
 * reply goes to the delegate. Any parse, signing, ack or transport failure clears the pending
 * command and reports an error, so a null outgoingCommand means idle.
 */
package com.selralin.keyless

import android.content.Context

class DefaultCommandProtocol(
    private val log: Logger,
    private val challengeSigner: ChallengeSigner,
    private val transportProtocol: TransportProtocol
) : CommandProtocol, TransportProtocolDelegate {

    /**
     * A linear cycle in which updateState returns the next step. Send confirmations advance
     * REQUESTING_TO_SEND and ISSUING_COMMAND; received data advances AWAITING_CHALLENGE and
     * AWAITING_CHALLENGE_ACK.
     */
    private enum class CommandState {
        IDLE {
            override fun updateState() = REQUESTING_TO_SEND
        },
        REQUESTING_TO_SEND {
            override fun updateState() = AWAITING_CHALLENGE
        },
        AWAITING_CHALLENGE {
            override fun updateState() = ISSUING_COMMAND
        },
        ISSUING_COMMAND {
            override fun updateState() = AWAITING_CHALLENGE_ACK
        },
        AWAITING_CHALLENGE_ACK {
            override fun updateState() = AWAITING_COMMAND_RESULT
        },
        AWAITING_COMMAND_RESULT {
            override fun updateState() = IDLE
        };

        abstract fun updateState(): CommandState
    }

    /**
     * The pending command; its state field is changed in place as the exchange proceeds.
     */
    private data class OutgoingCommand(
        var deviceCommandMessage: ByteArray,
        var keylessTokenInfo: KeylessTokenInfo,
        var state: CommandState = CommandState.IDLE
    )

    /**
     * Passed to delegate.onProtocol when a challenge or ack cannot be parsed, signing throws, or
     * the ack is nonzero.
     */
    sealed class DefaultCommandProtocolError : Error() {
        object MalformedDataError : DefaultCommandProtocolError()
        object AckError : DefaultCommandProtocolError()
        object CommandFailedError : DefaultCommandProtocolError()
    }

    constructor(context: Context, log: Logger) : this(
        log = log,
        challengeSigner = DefaultChallengeSigner(),
        transportProtocol = DefaultTransportProtocol(context, log)
    )

    override var delegate: CommandProtocolDelegate? = null

    /**
     * Null means no command is in flight; send ignores new commands while this is set.
     */
    private var outgoingCommand: OutgoingCommand? = null

    init {
        // Without this the transport's callbacks would never reach this object and the state
        // machine would not advance.
        transportProtocol.delegate = this
    }

    override fun open(configuration: BLeSocketConfiguration) {
        // Discards any pending command so a reopened socket starts idle.
        outgoingCommand = null
        transportProtocol.open(configuration)
    }

    override fun close() {
        outgoingCommand = null
        transportProtocol.close()
    }

    override fun send(message: ClientMessage) {
        log.d("#send")
        // A second command while one is pending is dropped silently, with no error to the caller.
        if (outgoingCommand != null) return

        outgoingCommand = OutgoingCommand(
            deviceCommandMessage = message.deviceCommandMessage,
            keylessTokenInfo = message.keylessTokenInfo,
            state = CommandState.REQUESTING_TO_SEND
        )

        // The command itself waits until the device answers this request with a challenge.
        transportProtocol.send(AppToDeviceMessageRequest().bytes)
    }

    override fun onProtocolOpen(protocol: TransportProtocol) {
        log.d("#onProtocolOpen")
        delegate?.onProtocolOpen(this)
    }

    override fun onProtocolSend(protocol: TransportProtocol) {
        val outgoingCommand = outgoingCommand ?: return
        log.d("#onProtocolSend")
        // Writes through the property so that a command cleared in the meantime stays cleared.
        this.outgoingCommand?.state = outgoingCommand.state.updateState()
    }

    override fun onProtocolFailToSend(protocol: TransportProtocol, error: Error) {
        log.d("#onProtocolFailToSend $error")
        // only report the failure while a command is pending
        outgoingCommand ?: return

        // Cleared before the callback so the delegate can start a new send from inside it.
        outgoingCommand = null
        delegate?.onProtocol(this, error)
    }

    override fun onProtocolReceive(protocol: TransportProtocol, dataReceived: ByteArray) {
        // Data arriving with no pending command is ignored.
        val outgoingCommand = outgoingCommand ?: return

        when (outgoingCommand.state) {
            CommandState.AWAITING_CHALLENGE -> {
                log.d("#onProtocolReceive CommandState.AWAITING_CHALLENGE")
                // A challenge that cannot be parsed raises IllegalArgumentException and ends the
                // command.
                val challenge = try {
                    IncomingChallenge(dataReceived)
                } catch (error: IllegalArgumentException) {
                    this.outgoingCommand = null
                    delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                    return
                }
                // The signed bytes are the command message followed by the challenge's random
                // bytes; for example, a 3-byte message and 8 random bytes give 11 signed bytes.
                // Any signing exception is reported as MalformedDataError.
                val signature = try {
                    challengeSigner.sign(
                        outgoingCommand.deviceCommandMessage + challenge.randomBytes,
                        outgoingCommand.keylessTokenInfo.reservationPrivateKey
                    )
                } catch (error: Exception) {
                    this.outgoingCommand = null
                    delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                    return
                }
                val deviceCommand = DeviceCommandPayload.buildDeviceCommandPayload(
                    token = outgoingCommand.keylessTokenInfo,
                    deviceCommandMessage = outgoingCommand.deviceCommandMessage,
                    signature = signature
                )
                // The state must be ISSUING_COMMAND before sending, so that a confirmation, even
                // one delivered during send, moves it to AWAITING_CHALLENGE_ACK.
                this.outgoingCommand?.state = outgoingCommand.state.updateState()
                // -128 is the command message header
                transportProtocol.send(
                    AppToDeviceMessage(
                        (-128).toByte(),
                        deviceCommand.bytes
                    ).bytes
                )
            }
            CommandState.AWAITING_CHALLENGE_ACK -> {
                log.d("#onProtocolReceive CommandState.AWAITING_CHALLENGE_ACK")
                val ack = try {
                    IncomingChallengeAck(dataReceived)
                } catch (error: IllegalArgumentException) {
                    this.outgoingCommand = null
                    delegate?.onProtocol(this, DefaultCommandProtocolError.MalformedDataError)
                    return
                }

                // Only an ack value of 0 moves on to AWAITING_COMMAND_RESULT; any other value ends
                // the command with AckError.
                if (0 != ack.ackValue) {
                    this.outgoingCommand = null
                    delegate?.onProtocol(this, DefaultCommandProtocolError.AckError)
                    return
                } else {
                    this.outgoingCommand?.state = outgoingCommand.state.updateState()
                }
            }
            CommandState.AWAITING_COMMAND_RESULT -> {
                log.d("#onProtocolReceive CommandState.AWAITING_COMMAND_RESULT")
                // The reply bytes go to the delegate as-is, and the protocol is idle again before
                // the call.
                this.outgoingCommand = null
                delegate?.onProtocol(this, dataReceived)
            }
            // In these states incoming data is only logged, and the state is left unchanged.
            CommandState.IDLE -> log.d("#onProtocolReceive CommandState.IDLE")
            CommandState.ISSUING_COMMAND -> log.d("#onProtocolReceive CommandState.ISSUING_COMMAND")
            CommandState.REQUESTING_TO_SEND -> log.d("#onProtocolReceive CommandState.REQUESTING_TO_SEND")
        }
    }

    override fun onProtocolFailToReceive(protocol: TransportProtocol, error: Error) {
        log.d("#onProtocolFailToReceive $error")
        // only report the failure while a command is pending
        if (outgoingCommand == null) return

        // Handled like a failed send: the command is dropped and the transport error is passed on
        // unchanged.
        outgoingCommand = null
        delegate?.onProtocol(this, error)
    }

    override fun onProtocolClosedUnexpectedly(protocol: TransportProtocol, error: Error) {
        // Unlike the failure callbacks, this is reported to the delegate even when no command is
        // pending.
        outgoingCommand = null
        delegate?.onProtocolClosedUnexpectedly(this, error)
    }
}
