/*
 * Runs one scripted session on the module, calling it as JS would and printing each event as it
 * arrives. The session connects, connects again with the same token, asks isConnected, locks,
 * unlocks in one step and in two, checks out twice, switches to a foreign token, lets the vehicle
 * drop the link, reconnects and disconnects, then tries an empty token and a connect with
 * Bluetooth off. Each step idles the main looper after its call, so the Bluetooth callbacks it
 * queued run before the next step.
 */
package com.priledor.selralin

import android.bluetooth.BluetoothAdapter
import com.selralin.vehicle.VehicleGattServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example (mvn -B test -Dtest=SelraLinExample): does the app's part and calls the module as JS
 * would, printing each "bleInfo" event.
 */
@RunWith(RobolectricTestRunner::class)
class SelraLinExample {
    @Test
    fun run() {
        // Only the first line of the errors text is printed.
        val host = JsHost { name, errors -> println("  bleInfo $name ${errors.lines().first()}") }
        val module = host.module
        fun step(name: String, call: () -> Unit) {
            println(name)
            call()
            host.idle()
        }
        step("start") { module.initSelraLinModule() }
        step("connect") { module.connectBLE(host.token) }
        step("connect, same token") { module.connectBLE(host.token) }
        step("isConnected") { module.isConnected { println("  isConnected ${it[1]}") } }
        step("lock") { module.lock() }
        step("unlock") { module.unlock(false) }
        step("unlock in two steps") { module.unlock(true) }
        step("check out") { module.checkOut() }
        step("check out, not checked in") { module.checkOut() }
        // The fresh key pair and reservation token differ from what JsHost provisioned on the
        // vehicle.
        step("connect, another token") { module.connectBLE(tokenOf(byteArrayOf(9), newKeyPair())) }
        step("lock with a token that the vehicle refuses") { module.lock() }
        step("the vehicle drops the link") { VehicleGattServer.dropLink() }
        step("connect") { module.connectBLE(host.token) }
        step("disconnect") { module.disconnect() }
        step("lock") { module.lock() }
        step("empty token") { module.connectBLE("") }
        // Bluetooth is switched off before connecting, so the transport's open finds the adapter
        // disabled.
        step("Bluetooth off") {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
            module.connectBLE(host.token)
        }
    }
}
