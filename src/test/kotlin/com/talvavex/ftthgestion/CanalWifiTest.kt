/*
 * Drives the "ftth/wifi" channel: info about the current connection, barrer asking for a scan, and
 * barridas and vecinas listing the scan results that Anfitrion.red sets. Connection and scan data
 * reach the app only through the shadows that Anfitrion fills in.
 */
package com.talvavex.ftthgestion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CanalWifiTest {
    private val a = Anfitrion()

    @Test
    fun info() {
        // Robolectric's device starts on mobile data.
        assertEquals(mapOf("esWifi" to false, "hayInternet" to false), a.llamar("ftth/wifi", "info"))
        // A frequency of 5180 MHz makes the reply's banda "5".
        a.wifi("Oficina", "0a:1b:2c:3d:4e:5f", -58, 5180)
        val r = a.llamar("ftth/wifi", "info") as Map<*, *>
        assertEquals(true, r["esWifi"])
        assertEquals(true, r["hayInternet"])
        assertEquals("Oficina", r["ssid"])
        assertEquals("0a:1b:2c:3d:4e:5f", r["bssid"])
        assertEquals(-58, r["rssi"])
        assertEquals("5", r["banda"])
    }

    @Test
    fun barrer() {
        // avisos counts the scan-results broadcasts that reach the app's context.
        var avisos = 0
        a.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { avisos++ }
        }, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        a.red("Oficina", "0a:1b:2c:3d:4e:5f", -58, 5180)
        assertEquals(mapOf("pedido" to true, "wifiPrendido" to true), a.llamar("ftth/wifi", "barrer"))
        // One barrer call makes exactly one broadcast.
        assertEquals(1, avisos)
        @Suppress("DEPRECATION")
        a.app.getSystemService(WifiManager::class.java)!!.isWifiEnabled = false
        assertEquals(false, (a.llamar("ftth/wifi", "barrer") as Map<*, *>)["wifiPrendido"])
    }

    @Test
    fun barridas() {
        a.red("Oficina", "0a:1b:2c:3d:4e:5f", -58, 5180)
        a.espera(3)
        a.red("Vecino", "66:77:88:99:aa:bb", -71, 2437)
        a.espera(2)
        val r = a.llamar("ftth/wifi", "barridas") as Map<*, *>
        val ahora = r["ahoraDesdeArranque"] as Long
        val redes = r["redes"] as List<*>
        assertEquals(listOf("Oficina", "Vecino"), redes.map { (it as Map<*, *>)["ssid"] })
        // red stamps each result at the current time since boot, and "visto" is compared in
        // milliseconds with ahoraDesdeArranque. Oficina was seen 3 + 2 s before and Vecino 2 s
        // before, giving 5000 and 2000.
        assertEquals(listOf(5000L, 2000L), redes.map { ahora - (it as Map<*, *>)["visto"] as Long })
        assertEquals("[WPA2-PSK-CCMP][ESS]", (redes[0] as Map<*, *>)["cap"])
    }

    @Test
    fun vecinas() {
        a.red("Oficina", "0a:1b:2c:3d:4e:5f", -58, 5180, ScanResult.CHANNEL_WIDTH_80MHZ)
        a.red("Vecino", "66:77:88:99:aa:bb", -71, 2437)
        // Vecino gets the default ancho 0, which is the value of CHANNEL_WIDTH_20MHZ.
        assertEquals(listOf(
            mapOf("ssid" to "Oficina", "bssid" to "0a:1b:2c:3d:4e:5f", "rssi" to -58,
                "frecuencia" to 5180, "ancho" to ScanResult.CHANNEL_WIDTH_80MHZ),
            mapOf("ssid" to "Vecino", "bssid" to "66:77:88:99:aa:bb", "rssi" to -71,
                "frecuencia" to 2437, "ancho" to ScanResult.CHANNEL_WIDTH_20MHZ)),
            a.llamar("ftth/wifi", "vecinas"))
    }
}
