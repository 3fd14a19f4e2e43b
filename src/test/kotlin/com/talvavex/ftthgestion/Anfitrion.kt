package com.talvavex.ftthgestion

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Android and the device around the app, for the tests and the example under Robolectric:
 * MainActivity launched as the launcher does, JornadaServicio started and stopped as Android
 * would, and the device's fixes, Wi-Fi connection and scan results given through the shadows.
 */
class Anfitrion {
    private val hilosPrevios = Thread.getAllStackTraces().keys
    val pantalla = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
    val actividad: MainActivity = pantalla.get()
    val app = actividad.application
    var servicio: ServiceController<JornadaServicio>? = null
        private set
    private var inicios = 0
    private val redes = ArrayList<ScanResult>()
    // The device's wall clock at boot: fixes take their time from it and the clock that espera moves.
    private val arranque = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** The Dart side: sends the call on the named channel and returns its reply. */
    fun llamar(canal: String, metodo: String, argumentos: Any? = null): Any? =
        actividad.flutterEngine!!.dartExecutor.binaryMessenger
            .invokeMethod(canal, metodo, argumentos).also { asentar() }

    /** A fix from [proveedor], taken [haceMs] ago, to every listener registered for it. */
    fun ubicacion(proveedor: String, lat: Double, lon: Double, precision: Float? = null,
                  velocidad: Float? = null, haceMs: Long = 0) {
        val l = Location(proveedor)
        l.latitude = lat
        l.longitude = lon
        l.time = arranque + SystemClock.elapsedRealtime() - haceMs
        l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - haceMs * 1_000_000
        precision?.let { l.accuracy = it }
        velocidad?.let { l.speed = it }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        asentar()
    }

    /** The device is connected to this Wi-Fi network. */
    fun wifi(ssid: String, bssid: String, rssi: Int, mhz: Int) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID(bssid)
        shadowOf(info).setRssi(rssi)
        shadowOf(info).setFrequency(mhz)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).setTransportInfo(info)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** One more network in the scan results, seen now. */
    fun red(ssid: String, bssid: String, rssi: Int, mhz: Int, ancho: Int = 0) {
        val r = ScanResult()
        r.SSID = ssid
        r.BSSID = bssid
        r.level = rssi
        r.frequency = mhz
        r.channelWidth = ancho
        r.capabilities = "[WPA2-PSK-CCMP][ESS]"
        r.timestamp = SystemClock.elapsedRealtime() * 1000
        redes.add(r)
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(redes)
    }

    /** Time passes: the clock moves on, due timers run, background threads finish. */
    fun espera(segundos: Long) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(segundos))
        asentar()
    }

    private fun asentar() {
        do {
            for (l in ShadowLooper.getAllLoopers()) shadowOf(l).idle()
            for (t in Thread.getAllStackTraces().keys - hilosPrevios)
                if (t.name.startsWith("Thread-")) t.join()
            // Starts JornadaServicio for each start the app asked for, and destroys it once it
            // stopped itself.
            val i = shadowOf(app).nextStartedService
            if (i != null) {
                val s = servicio ?: Robolectric.buildService(JornadaServicio::class.java, i).create()
                servicio = s
                s.withIntent(i).startCommand(0, ++inicios)
            }
            servicio?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); servicio = null } }
        } while (i != null)
    }

    fun prefs() = app.getSharedPreferences(JornadaServicio.PREFS, Context.MODE_PRIVATE)
}
