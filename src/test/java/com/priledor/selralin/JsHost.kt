package com.priledor.selralin

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.selralin.vehicle.VehicleGattServer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A 256-bit EC key pair, the kind KeylessTokenInfo decodes.
 */
fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

/**
 * The layout KeylessTokenInfo expects: Base64 reservation token, ".", Base64 PKCS#8 private key.
 */
fun tokenOf(reservationToken: ByteArray, keyPair: KeyPair): String =
    Base64.getEncoder().encodeToString(reservationToken) + "." + Base64.getEncoder().encodeToString(keyPair.private.encoded)

/**
 * Does the app's part: a phone with Bluetooth LE on, a vehicle provisioned for [token], and
 * SelraLinPackage registered with a JS side that records each "bleInfo" event.
 */
class JsHost(onEvent: (commandName: String, errors: String) -> Unit = { _, _ -> }) {
    val events = mutableListOf<String>()
    val errors = mutableListOf<String>()
    private val keyPair = newKeyPair()
    // Reservation token 42, the one provisioned below with this key pair.
    val token = tokenOf(byteArrayOf(42), keyPair)
    private val application = RuntimeEnvironment.getApplication()
    // Every call from the module to JS lands here; its second argument is the event map.
    private val context = ReactApplicationContext(application) { _, _, args ->
        val params = args[1] as WritableMap
        // events and errors grow together, so the same index in each belongs to one event.
        events += params["commandName"] as String
        errors += params["errors"] as String
        onEvent(events.last(), errors.last())
    }
    val module = SelraLinPackage().createNativeModules(context).single() as SelraLinModule

    init {
        // Declares Bluetooth LE and turns the adapter on, so connectBLE gets past the availability
        // check.
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The vehicle accepts only reservation token 42 signed with this key pair's private key.
        VehicleGattServer.provision(byteArrayOf(42), keyPair.public)
    }

    /** Runs the Bluetooth callbacks that wait on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
