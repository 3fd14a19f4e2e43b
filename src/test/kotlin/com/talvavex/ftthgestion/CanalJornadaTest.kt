/*
 * Drives the "ftth/jornada" channel and JornadaServicio: starting a workday with a token and url,
 * the filter on recorded points, uploads of the pending file, error reporting, ending the workday
 * and the settings screens. A local HttpServer plays the server; it keeps each request's
 * Authorization header and JSON body in pedidos and answers with the current codigo, which a test
 * can change between calls. Pending points are read straight from JornadaServicio.archivo, one
 * JSON object per line.
 */
package com.talvavex.ftthgestion

import android.location.LocationManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CanalJornadaTest {
    private val a = Anfitrion()

    /** The company's server, on 127.0.0.1: answers [codigo] and keeps each request. */
    private var codigo = 200
    private val pedidos = ArrayList<Pair<String?, JSONObject>>()
    /**
     * Port 0 lets the system pick a free port, which url then reads back from servidor.address.
     */
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/recorridos/puntos") { ex ->
            pedidos.add(ex.requestHeaders.getFirst("Authorization") to
                JSONObject(ex.requestBody.reader().readText()))
            // A length of -1 sends the status code with no response body.
            ex.sendResponseHeaders(codigo, -1)
            ex.close()
        }
        start()
    }
    /**
     * The url ends in a slash, and empezar stores it without that slash, as the check on the
     * stored url shows.
     */
    private val url = "http://127.0.0.1:${servidor.address.port}/"

    @After
    fun cerrar() = servidor.stop(0)

    /**
     * The token "t0k" comes back to the server as the "Bearer t0k" header.
     */
    private fun empezarJornada() = a.llamar("ftth/jornada", "empezar", mapOf("token" to "t0k", "url" to url))
    private fun leerEstado() = a.llamar("ftth/jornada", "estado") as Map<*, *>
    private fun pendientes() = JornadaServicio.archivo(a.app).readLines()

    @Test
    fun empezar() {
        // Without a token the call fails, writes nothing to prefs and starts no service.
        assertEquals(mapOf("ok" to false, "error" to "falta la sesión"),
            a.llamar("ftth/jornada", "empezar", mapOf("url" to url)))
        assertTrue(a.prefs().all.isEmpty())
        assertNull(a.servicio)

        assertEquals(mapOf("ok" to true), empezarJornada())
        assertEquals(true, a.prefs().getBoolean("activa", false))
        assertEquals(url.trimEnd('/'), a.prefs().getString("url", null))
        // The running service's foreground notification must open MainActivity when tapped.
        val aviso = shadowOf(a.servicio!!.get()).lastForegroundNotification
        val abre = shadowOf(aviso.contentIntent)
        assertTrue(abre.isActivityIntent)
        assertEquals(MainActivity::class.java.name, abre.savedIntent.component!!.className)
    }

    @Test
    fun elServicioAnotaLosPuntos() {
        // This battery level becomes the point's "bat" field, 77.
        a.app.getSystemService(BatteryManager::class.java)
            .let { shadowOf(it).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77) }
        empezarJornada()
        // Each provider gives a fix every 30 s at most, as the service asks.
        a.ubicacion("gps", -34.60, -58.38, 150f)  // worse than 100 m
        a.espera(20)
        a.ubicacion("network", -34.61, -58.38, 20f, 1.5f)
        a.espera(10)
        a.ubicacion("gps", -34.62, -58.38, 12f)  // within 15 s, not twice as precise
        a.espera(30)
        a.ubicacion("gps", -34.63, -58.38, 20f)
        a.espera(10)
        a.ubicacion("network", -34.64, -58.38, 9f)  // within 15 s, twice as precise
        // Traced: the 150 m fix is dropped, and the 20 m one at 20 s is kept. The 12 m one at 30 s
        // comes 10 s later but is not at most half of 20, so it is dropped. The 20 m one at 60 s
        // comes 30 s later and is kept. The 9 m one at 70 s comes within 15 s and is at most 10,
        // so it is kept. That leaves -34.61, -34.63 and -34.64.
        val puntos = pendientes().map(::JSONObject)
        assertEquals(listOf(-34.61, -34.63, -34.64), puntos.map { it.getDouble("lat") })
        val p = puntos[0]
        assertEquals(setOf("t", "lat", "lng", "acc", "vel", "bat"), p.keys().asSequence().toSet())
        assertEquals(20.0, p.getDouble("acc"), 0.0)
        assertEquals(1.5, p.getDouble("vel"), 0.0)
        assertEquals(77, p.getInt("bat"))
        // ultimoPunto equals the "t" of the last point recorded.
        assertEquals(puntos[2].getLong("t"), leerEstado()["ultimoPunto"])
    }

    @Test
    fun enviar() {
        empezarJornada()
        val archivo = JornadaServicio.archivo(a.app)
        // This writes 1200 points with t from 1 to 1200.
        archivo.writeText((1..1200).joinToString("") { "{\"t\":$it,\"lat\":-34.6,\"lng\":-58.4}\n" })
        a.llamar("ftth/jornada", "enviar")
        // One enviar sends 500 points and removes them, so 700 are left and the first pending line
        // has t 501.
        assertEquals(700, pendientes().size)
        assertEquals(501, JSONObject(pendientes()[0]).getInt("t"))
        a.llamar("ftth/jornada", "enviar")
        a.llamar("ftth/jornada", "enviar")
        // The 1200 points go in three requests of 500, 500 and 200, and the file ends empty.
        assertEquals(listOf(500, 500, 200), pedidos.map { it.second.getJSONArray("puntos").length() })
        assertEquals("Bearer t0k", pedidos[0].first)
        // Each request body carries a "tel" object beside "puntos", and the test expects a "gps"
        // key in it.
        assertTrue(pedidos[0].second.getJSONObject("tel").has("gps"))
        assertEquals(0, pendientes().size)

        // A point cut off mid-write, with the next one appended to it: that line goes unsent.
        archivo.writeText("{\"t\":1,\"lat\"{\"t\":2,\"lat\":-34.6,\"lng\":-58.4}\n{\"t\":3,\"lat\":-34.6,\"lng\":-58.4}\n")
        // The first line, where t 1 and t 2 are run together, is dropped, so this request starts
        // at t 3 and the file still ends empty.
        a.llamar("ftth/jornada", "enviar")
        assertEquals(3, pedidos[3].second.getJSONArray("puntos").getJSONObject(0).getInt("t"))
        assertEquals(0, pendientes().size)

        archivo.writeText("{\"t\":1,\"lat\":-34.6,\"lng\":-58.4}\n")
        // With a 401 answer, ultimoError reports that the session expired.
        codigo = 401
        a.llamar("ftth/jornada", "enviar")
        assertEquals("la sesión venció: volvé a entrar al sistema", leerEstado()["ultimoError"])
        // With the server stopped the connection is refused, so the error names ConnectException.
        servidor.stop(0)
        a.llamar("ftth/jornada", "enviar")
        assertEquals("sin conexión (ConnectException)", leerEstado()["ultimoError"])
        // Both failed uploads keep the point pending.
        assertEquals(1, pendientes().size)
    }

    @Test
    fun estado() {
        // Before any workday the state holds defaults: inactive, nothing pending, not a
        // technician, and battery savings not waived.
        var e = leerEstado()
        assertEquals(false, e["activa"])
        assertEquals(0, e["pendientes"])
        assertEquals(false, e["tecnico"])
        assertEquals(false, e["sinAhorro"])

        // The rol call is what sets "tecnico" in the later estado reply.
        a.llamar("ftth/jornada", "rol", mapOf("tecnico" to true))
        val antes = System.currentTimeMillis()
        empezarJornada()
        val desde = a.prefs().getLong("desde", 0)
        // "desde" is stamped during empezar, between the two clock reads.
        assertTrue(desde >= antes && desde <= System.currentTimeMillis())
        a.ubicacion("gps", -34.6, -58.4, 10f)
        // A 500 answer fails the upload, so the point stays pending and ultimoEnvio stays 0.
        codigo = 500
        a.llamar("ftth/jornada", "enviar")
        // With the GPS provider turned off, gpsPrendido reads false.
        shadowOf(a.app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(a.app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(a.app.packageName, true)
        e = leerEstado()
        assertEquals(true, e["activa"])
        assertEquals(true, e["tecnico"])
        assertEquals(desde, e["desde"])
        assertEquals(1, e["pendientes"])
        assertEquals(JSONObject(pendientes()[0]).getLong("t"), e["ultimoPunto"])
        assertEquals(0L, e["ultimoEnvio"])
        assertEquals("el servidor contestó 500", e["ultimoError"])
        assertEquals(false, e["gpsPrendido"])
        assertEquals(true, e["sinAhorro"])
    }

    @Test
    fun terminar() {
        empezarJornada()
        a.ubicacion("gps", -34.6, -58.4, 10f)
        // With a 503 answer, terminar still makes one upload attempt, reports the point still
        // pending and stops the service, so Anfitrion destroys it.
        codigo = 503
        assertEquals(mapOf("ok" to true, "pendientes" to 1), a.llamar("ftth/jornada", "terminar"))
        assertNull(a.servicio)
        assertEquals(1, pedidos.size)
        // Left pending: the session stays, and goes once an upload empties the file.
        assertEquals("t0k", a.prefs().getString("token", null))
        // The next successful enviar empties the file and, with it, clears the stored token.
        codigo = 200
        a.llamar("ftth/jornada", "enviar")
        assertEquals(0, pendientes().size)
        assertNull(a.prefs().getString("token", null))

        empezarJornada()
        a.ubicacion("gps", -34.6, -58.4, 10f)
        a.llamar("ftth/jornada", "terminar")
        // The three requests are the failed one, the later send, and this terminar's upload, which
        // succeeds, so the token goes at once.
        assertEquals(3, pedidos.size)
        assertEquals(0, pendientes().size)
        assertNull(a.prefs().getString("token", null))
    }

    @Test
    fun ajustes() {
        // While the app is not exempt from battery savings, bateria answers false and opens the
        // system request screen for this package.
        assertEquals(false, a.llamar("ftth/jornada", "bateria"))
        val pedido = shadowOf(a.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.action)
        assertEquals("package:${a.app.packageName}", pedido.dataString)
        shadowOf(a.app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(a.app.packageName, true)
        assertEquals(true, a.llamar("ftth/jornada", "bateria"))
        // Once the app is exempt, bateria answers true and opens nothing.
        assertNull(shadowOf(a.app).nextStartedActivity)

        assertEquals(true, a.llamar("ftth/jornada", "gpsAjustes"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            shadowOf(a.app).nextStartedActivity.action)
    }
}
