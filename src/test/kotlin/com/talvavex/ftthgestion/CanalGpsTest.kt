/*
 * Drives the "ftth/gps" channel the way the Dart side would, through a fresh Anfitrion for each
 * test. Each test feeds fixes and moves the clock, then reads the reply maps, the window flags or
 * the listeners that the shadow LocationManager holds. In a posicion reply, "hace" is the age of
 * the held fix in milliseconds.
 */
package com.talvavex.ftthgestion

import android.location.LocationManager
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CanalGpsTest {
    private val a = Anfitrion()

    private fun posicion() = a.llamar("ftth/gps", "posicion") as Map<*, *>

    @Test
    fun arrancarPosicionParar() {
        // Before arrancar no fix is held, so posicion answers only ok false.
        assertEquals(mapOf("ok" to false), posicion())
        assertEquals(mapOf("ok" to true, "gpsPrendido" to true), a.llamar("ftth/gps", "arrancar"))
        a.ubicacion("gps", -34.6037, -58.3816, 8f, 1.5f)
        a.espera(2)
        // The fix is stamped at haceMs 0 and espera(2) then moves the clock two seconds, so hace
        // comes out as 2000.
        assertEquals(mapOf("ok" to true, "lat" to -34.6037, "lon" to -58.3816, "precision" to 8f,
            "velocidad" to 1.5f, "proveedor" to "gps", "hace" to 2000L), posicion())
        a.llamar("ftth/gps", "parar")
        a.espera(20)
        // After parar no fix reaches the app, so this network fix leaves the stored gps one in
        // place.
        a.ubicacion("network", -34.7, -58.5, 5f)
        assertEquals("gps", posicion()["proveedor"])

        // The screen closed without the stop call: its listener goes with it.
        a.llamar("ftth/gps", "arrancar")
        a.pantalla.destroy()
        assertEquals(0, shadowOf(a.app.getSystemService(LocationManager::class.java)).locationUpdateListeners.size)
    }

    @Test
    fun elOyenteSeQuedaConLaMejorMuestra() {
        a.llamar("ftth/gps", "arrancar")
        a.ubicacion("network", -34.60, -58.38, 30f)
        a.espera(5)
        a.ubicacion("gps", -34.61, -58.38, 8f)  // more precise: replaces it
        a.espera(2)
        a.ubicacion("gps", -34.62, -58.38, 20f)  // less precise within 10 s: does not
        // The held fix at -34.61 is 2 s old and this one is 4 s old, so it is older and is not
        // kept even though 3 m is better.
        a.ubicacion("network", -34.63, -58.38, 3f, haceMs = 4000)  // older: dropped
        assertEquals(-34.61, posicion()["lat"])
        // The held fix is now 2 + 11 = 13 s old, past the 10 s window, so a newer fix replaces it
        // even at 30 m.
        a.espera(11)
        a.ubicacion("network", -34.64, -58.38, 30f)  // more than 10 s later: replaces it
        assertEquals(-34.64, posicion()["lat"])
    }

    @Test
    fun pantallaViva() {
        // The lambda reads the keep-screen-on bit afresh on each call, so it shows the state after
        // each pantallaViva call.
        val flags = { a.actividad.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        a.llamar("ftth/gps", "pantallaViva", true)
        assertNotEquals(0, flags())
        a.llamar("ftth/gps", "pantallaViva", false)
        assertEquals(0, flags())
    }
}
