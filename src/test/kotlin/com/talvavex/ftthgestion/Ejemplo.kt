/*
 * Replays a script file line by line. Device commands go to Anfitrion's matching methods; any
 * other line is a call with channel, method and an optional JSON argument, and its reply is
 * printed as JSON. After each line it prints every activity the app opened.
 */
package com.talvavex.ftthgestion

import java.io.File
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: runs the lines of the file named by -Dentrada (see README) against the app,
 * Android and the device played by [Anfitrion], and prints each reply.
 */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
    @Test
    fun correr() {
        val a = Anfitrion()
        for (linea in File(System.getProperty("entrada",
            "src/test/kotlin/com/talvavex/ftthgestion/ejemplo.txt")).readLines()) {
            // A line splits into at most three parts. For example, "ubicacion gps -34.6 -58.4 8"
            // gives p = [ubicacion, gps, "-34.6 -58.4 8"] and n = [-34.6, -58.4, 8].
            val p = linea.trim().split(Regex("\\s+"), 3)
            // Blank lines leave p[0] empty and are skipped, like lines starting with "#".
            if (p[0].isEmpty() || p[0].startsWith("#")) continue
            println("> $linea")
            val n = p.getOrNull(2)?.split(Regex("\\s+")).orEmpty()
            when (p[0]) {
                "ubicacion" -> a.ubicacion(p[1], n[0].toDouble(), n[1].toDouble(),
                    n.getOrNull(2)?.toFloat(), n.getOrNull(3)?.toFloat())
                "wifi" -> a.wifi(p[1], n[0], n[1].toInt(), n[2].toInt())
                "red" -> a.red(p[1], n[0], n[1].toInt(), n[2].toInt())
                "espera" -> a.espera(p[1].toLong())
                else -> println(try {
                    // A JSON object argument becomes a Map, since MethodCall.argument reads keys
                    // only from a Map. Other JSON values pass through as they are.
                    val arg = p.getOrNull(2)?.let { JSONTokener(it).nextValue() }
                    // BinaryMessenger.invokeMethod throws UnsupportedOperationException when no
                    // handler answers, and that case prints "no implementado".
                    JSONObject.wrap(a.llamar(p[0], p[1],
                        if (arg is JSONObject) arg.keys().asSequence().associateWith(arg::get) else arg))
                } catch (e: UnsupportedOperationException) { "no implementado" })
            }
            // This drains the queue of started activities, printing each action and its data.
            while (true) {
                val i = shadowOf(a.app).nextStartedActivity ?: break
                println("actividad abierta: ${i.action} ${i.data ?: ""}")
            }
        }
    }
}
