package com.selralin.keyless

/**
 * What a command asks the vehicle to do; the code is the operation's byte on the wire.
 */
enum class Operation(val code: Byte) {
    /**
     * Codes go to the vehicle as they stand; KeylessClient sends them in this declaration order.
     */
    CHECK_IN(1),
    CHECK_OUT(2),
    LOCK(3),
    UNLOCK_ALL(4),
    IGNITION_INHIBIT(5),
    IGNITION_ENABLE(6)
}
