/*
 * Receives the client's outcomes: a connection, the success or failure of a set of operations, and
 * an unexpected disconnect.
 */
package com.selralin.keyless

interface KeylessClientDelegate {
    fun onClientConnect(client: KeylessClient)
    fun onClientOperationsSucceed()
    fun onClientOperationsFailed(operations: Set<@JvmWildcard Operation>, error: Error)
    fun onClientDisconnectedUnexpectedly(client: KeylessClient, error: Error)
}
