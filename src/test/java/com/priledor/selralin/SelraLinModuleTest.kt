/*
 * Drives the module that SelraLinPackage builds through JsHost, and checks the bleInfo events it
 * emits and the vehicle's checkedIn, locked and ignitionEnabled flags. Each test gets a new
 * JsHost, so it gets a new key pair, a new token and a newly provisioned vehicle. The helper
 * connect idles the looper so that the vehicle's connection has come up; the tests read a
 * command's events right after the call, without idling.
 */
package com.priledor.selralin

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.selralin.vehicle.VehicleGattServer
import com.selralin.vehicle.VehicleGattServer.Companion.checkedIn
import com.selralin.vehicle.VehicleGattServer.Companion.ignitionEnabled
import com.selralin.vehicle.VehicleGattServer.Companion.locked
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** As JS drives the module that SelraLinPackage makes, with the vehicle stand-in. */
@RunWith(RobolectricTestRunner::class)
class SelraLinModuleTest {
    private val host = JsHost()
    private val module = host.module

    /**
     * Starts the module, connects and idles, so the connection callbacks have run before the test
     * goes on.
     */
    private fun connect(token: String = host.token) {
        module.initSelraLinModule()
        module.connectBLE(token)
        host.idle()
    }

    /**
     * The callback is read at once; if the module does not call it before returning, the result
     * stays false.
     */
    private fun isConnected(): Boolean {
        var connected = false
        module.isConnected { args -> connected = args[1] as Boolean }
        return connected
    }

    @Test
    fun startAgainKeepsTheConnectedClient() {
        connect()
        module.initSelraLinModule()
        assertTrue(isConnected())
    }

    @Test
    fun connectKeepsTheSameTokenAndReconnectsForAnother() {
        connect()
        module.connectBLE(host.token)
        connect(tokenOf(byteArrayOf(1), newKeyPair()))
        // A repeat with the same token emits connected again without scanning; a new token scans
        // first and then connects.
        assertEquals(listOf("scanning", "connected", "connected", "scanning", "connected"), host.events)
    }

    @Test
    fun isConnectedWaitsForTheVehicle() {
        module.initSelraLinModule()
        module.connectBLE(host.token)
        // The looper has not run yet, so the vehicle's connection has not been delivered and the
        // module still reports false.
        assertFalse(isConnected())
        host.idle()
        assertTrue(isConnected())
    }

    @Test
    fun lockChecksInLocksAndInhibitsIgnition() {
        connect()
        module.lock()
        assertEquals("lockSuccess", host.events.last())
        assertTrue(checkedIn && locked && !ignitionEnabled)
    }

    @Test
    fun unlockInOneStep() {
        connect()
        module.unlock(false)
        assertEquals("unlockSuccess", host.events.last())
        assertTrue(checkedIn && !locked && ignitionEnabled)
    }

    @Test
    fun unlockInTwoSteps() {
        connect()
        module.unlock(true)
        // drop(2) skips scanning and connected; the two-step unlock then emits one unlockSuccess
        // for each step.
        assertEquals(listOf("unlockSuccess", "unlockSuccess"), host.events.drop(2))
        assertTrue(checkedIn && !locked && ignitionEnabled)
    }

    @Test
    fun twoStepUnlockStopsWhenCheckInFails() {
        module.initSelraLinModule()
        module.connectBLE(host.token)
        // The empty token is given before idling, which is what makes the unlock's first step fail
        // here.
        module.connectBLE("")
        host.idle()
        module.unlock(true)
        // Exactly one commandFailed after connected shows that the unlock stopped at its failed
        // first step.
        assertEquals(listOf("connected", "commandFailed"), host.events.drop(3))
        assertFalse(checkedIn)
    }

    @Test
    fun checkOutAfterCheckIn() {
        connect()
        module.lock()
        module.checkOut()
        assertEquals("checkOutSuccess", host.events.last())
        assertFalse(checkedIn)
    }

    @Test
    fun checkOutRefusedByTheVehicle() {
        connect()
        module.checkOut()
        assertEquals("commandFailed", host.events.last())
        // The error text lists the refused operation code 2, which is CHECK_OUT, with the nonzero
        // value 1 that the vehicle answered.
        assertEquals("""[{"code":"2","value":"1"}]""", host.errors.last())
    }

    @Test
    fun disconnectStopsCommands() {
        connect()
        module.disconnect()
        module.lock()
        // disconnect emits disconnected, and the lock that follows emits disconnected again
        // instead of running.
        assertEquals(listOf("disconnected", "disconnected"), host.events.drop(2))
        assertFalse(isConnected() || checkedIn)
    }

    @Test
    fun emptyTokenAndBluetoothOffDisconnect() {
        connect("")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        connect()
        // Each failed attempt still emits scanning before disconnected, whether the token is empty
        // or Bluetooth is off.
        assertEquals(listOf("scanning", "disconnected", "scanning", "disconnected"), host.events)
    }

    @Test
    fun bluetoothTurnedOffDisconnects() {
        connect()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // The state-change broadcast is sent after the adapter is disabled, and idling delivers
        // it.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        host.idle()
        assertEquals("disconnected", host.events.last())
        assertFalse(isConnected())
    }

    @Test
    fun vehicleDroppingTheLinkDisconnects() {
        connect()
        // No idle is needed here: the disconnected event is checked straight after the drop.
        VehicleGattServer.dropLink()
        assertEquals("disconnected", host.events.last())
        assertFalse(isConnected())
    }

    @Test
    fun vehicleRefusesAForeignToken() {
        // The reservation token matches the provisioned one, but the key pair is new, so only the
        // key differs from what the vehicle holds.
        connect(tokenOf(byteArrayOf(42), newKeyPair()))
        module.lock()
        assertEquals("commandFailed", host.events.last())
        assertFalse(checkedIn)
    }
}
