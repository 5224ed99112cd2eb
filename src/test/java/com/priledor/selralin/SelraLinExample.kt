package com.priledor.selralin

import android.bluetooth.BluetoothAdapter
import com.selralin.vehicle.VehicleGattServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (mvn -B test -Dtest=SelraLinExample): does the app's part and calls the module as JS
 * would, jobs 1 to 9, printing each "bleInfo" event.
 */
@RunWith(RobolectricTestRunner::class)
class SelraLinExample {
    @Test
    fun run() {
        val host = JsHost { name, errors -> println("  bleInfo $name ${errors.lines().first()}") }
        val module = host.module
        fun job(name: String, call: () -> Unit) {
            println(name)
            call()
            host.idle()
        }
        job("1 start") { module.initSelraLinModule() }
        job("2 connect") { module.connectBLE(host.token) }
        job("2 connect, same token") { module.connectBLE(host.token) }
        job("3 isConnected") { module.isConnected { println("  isConnected ${it[1]}") } }
        job("4 lock") { module.lock() }
        job("5 unlock") { module.unlock(false) }
        job("6 unlock in two steps") { module.unlock(true) }
        job("7 check out") { module.checkOut() }
        job("7 check out, not checked in") { module.checkOut() }
        job("2 connect, another token") { module.connectBLE(tokenOf(byteArrayOf(9), newKeyPair())) }
        job("9 lock with a token that the vehicle refuses") { module.lock() }
        job("9 the vehicle drops the link") { VehicleGattServer.dropLink() }
        job("2 connect") { module.connectBLE(host.token) }
        job("8 disconnect") { module.disconnect() }
        job("8 lock") { module.lock() }
        job("9 empty token") { module.connectBLE("") }
        job("9 Bluetooth off") {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
            module.connectBLE(host.token)
        }
    }
}
