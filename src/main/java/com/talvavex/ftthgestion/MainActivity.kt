package com.talvavex.ftthgestion

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    private val CANAL = "ftth/wifi"
    private val CANAL_GPS = "ftth/gps"
    private val CANAL_JORNADA = "ftth/jornada"

    // GPS local: dentro de la app, sin Play Services.
    private var gpsEscuchando = false
    private var gpsUltima: Location? = null
    private val gpsOyente = object : LocationListener {
        override fun onLocationChanged(nuevo: Location) {
            // No reemplazar la última muestra con una más vieja o más
            // imprecisa (desorden entre proveedores).
            val anterior = gpsUltima
            if (anterior == null) { gpsUltima = nuevo; return }
            val difNs = nuevo.elapsedRealtimeNanos - anterior.elapsedRealtimeNanos
            if (difNs > 10_000_000_000L) { gpsUltima = nuevo; return } // 10 s: pisar igual
            if (difNs < 0) return // llegó desordenada: descartar
            if (nuevo.hasAccuracy() && (
                    !anterior.hasAccuracy() ||
                        nuevo.accuracy <= anterior.accuracy)) {
                gpsUltima = nuevo
            }
        }
        @Deprecated("obligatorio en API < 29")
        override fun onStatusChanged(p: String?, st: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CANAL)
                .setMethodCallHandler { call, result ->
                    when (call.method) {
                        "info" -> result.success(leerWifi())
                        // Barrido forzado: pide al sistema que escanee.
                        "barrer" -> result.success(pedirBarrido())
                        // Leer la tanda que el sistema ya escaneó sin forzar
                        // nada.
                        "barridas" -> result.success(leerBarridas())
                        // Vecinas Wi-Fi: redes cercanas.
                        "vecinas" -> result.success(leerVecinas())
                        else -> result.notImplemented()
                    }
                }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CANAL_GPS)
                .setMethodCallHandler { call, result ->
                    when (call.method) {
                        "arrancar" -> result.success(gpsArrancar())
                        "posicion" -> result.success(gpsPosicion())
                        "parar" -> { gpsParar(); result.success(true) }
                        // La pantalla no entra en inactividad mientras la
                        // app lo pida.
                        "pantallaViva" -> {
                            pantallaViva(call.arguments == true)
                            result.success(true)
                        }
                        else -> result.notImplemented()
                    }
                }

        // Modo técnico / jornada: el Servicio vive aparte, en primer plano.
        // Este canal solo prende / apaga / pregunta y pasa la sesión
        // (token + url).
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CANAL_JORNADA)
                .setMethodCallHandler { call, result ->
                    val prefs = applicationContext
                        .getSharedPreferences(JornadaServicio.PREFS, Context.MODE_PRIVATE)
                    when (call.method) {
                        "empezar" -> {
                            val token = call.argument<String>("token")
                            val url = call.argument<String>("url")
                            if (token.isNullOrBlank() || url.isNullOrBlank()) {
                                result.success(mapOf("ok" to false,
                                    "error" to "falta la sesión"))
                                return@setMethodCallHandler
                            }
                            prefs.edit()
                                .putBoolean("activa", true)
                                .putString("token", token)
                                .putString("url", url.trimEnd('/'))
                                .putLong("desde", System.currentTimeMillis())
                                .remove("ultimoError")
                                .apply()
                            try {
                                val i = Intent(this,
                                    JornadaServicio::class.java)
                                if (Build.VERSION.SDK_INT >= 26) startForegroundService(i)
                                else startService(i)
                                result.success(mapOf("ok" to true))
                            } catch (e: Exception) {
                                prefs.edit().putBoolean("activa", false).apply()
                                result.success(mapOf("ok" to false, "error" to "$e"))
                            }
                        }
                        // Sube los puntos acumulados en un hilo aparte.
                        "enviar" -> {
                            val ctx = applicationContext
                            Thread {
                                try {
                                    JornadaServicio.enviar(ctx)
                                    if (!prefs.getBoolean("activa", false)
                                        && JornadaServicio
                                            .pendientes(ctx) == 0
                                    ) {
                                        // Jornada ya cerrada y todo subido: se
                                        // borra la sesión.
                                        prefs.edit().remove("token").apply()
                                    }
                                } catch (_: Exception) {}
                            }.start()
                            result.success(true)
                        }
                        "estado" -> result.success(jornadaEstado())
                        // "terminar" avisa al servicio en marcha por startService.
                        // La sesión (token) sobrevive para subir lo pendiente; se
                        // borra cuando la cola quede en cero.
                        "terminar" -> {
                            prefs.edit().putBoolean("activa", false).apply()
                            try {
                                startService(Intent(this,
                                    JornadaServicio::class.java)
                                    .setAction(JornadaServicio.ACCION_PARAR))
                            } catch (_: Exception) {}
                            result.success(mapOf(
                                "ok" to true,
                                "pendientes" to JornadaServicio
                                    .pendientes(this)))
                        }
                        // Pide quedar fuera de la optimización de batería.
                        "bateria" -> result.success(pedirSinAhorroBateria())
                        // Abrir la configuración de Ubicación. true = pudo
                        // lanzar la pantalla (no si ya estaba encendido: de eso
                        // se entera leyendo "estado").
                        "gpsAjustes" -> {
                            val ok = try {
                                startActivity(Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                true
                            } catch (_: Exception) { false }
                            result.success(ok)
                        }
                        // Rol técnico, guardado en las prefs de la jornada.
                        "rol" -> {
                            prefs.edit()
                                .putBoolean("tecnico",
                                    call.argument<Any>("tecnico") == true)
                                .apply()
                            result.success(true)
                        }
                        else -> result.notImplemented()
                    }
                }
    }

    // Diagnóstico: estado de la jornada, del GPS y de la batería.
    private fun jornadaEstado(): Map<String, Any?> {
        val prefs = applicationContext
            .getSharedPreferences(JornadaServicio.PREFS, Context.MODE_PRIVATE)
        val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE)
            as LocationManager
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE)
            as PowerManager
        val gpsOn = try {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) { false }
        return mapOf(
            "activa" to prefs.getBoolean("activa", false),
            "tecnico" to prefs.getBoolean("tecnico", false),
            "desde" to prefs.getLong("desde", 0L),
            "pendientes" to JornadaServicio.pendientes(this),
            "ultimoPunto" to prefs.getLong("ultimoPunto", 0L),
            "ultimoEnvio" to prefs.getLong("ultimoEnvio", 0L),
            "ultimoError" to prefs.getString("ultimoError", null),
            "gpsPrendido" to gpsOn,
            "sinAhorro" to pm.isIgnoringBatteryOptimizations(packageName))
    }

    /** Abre el diálogo del sistema para quedar fuera de la optimización de
     *  batería. Devuelve true si ya estaba exenta. */
    private fun pedirSinAhorroBateria(): Boolean {
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE)
            as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) return true
        try {
            // Diálogo del sistema; si falla, la pantalla general de
            // optimización de batería.
            startActivity(Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            try {
                startActivity(Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e2: Exception) {}
        }
        return false
    }

    // --- GPS local ---------------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun gpsArrancar(): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        try {
            val lm = applicationContext
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
            out["gpsPrendido"] = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (gpsEscuchando) {
                out["ok"] = true
                return out
            }
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gpsOyente)
            // También el proveedor de red; el filtro de precisión del oyente
            // se queda con la mejor muestra.
            try {
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000L, 0f, gpsOyente)
            } catch (e: Exception) { /* sin proveedor de red: no es grave */ }
            gpsEscuchando = true
            out["ok"] = true
        } catch (e: Exception) {
            out["ok"] = false
            out["error"] = e.message
        }
        return out
    }

    // Mantiene la pantalla encendida (o la suelta) según pida Flutter.
    private fun pantallaViva(si: Boolean) {
        runOnUiThread {
            try {
                if (si) window.addFlags(
                    android.view.WindowManager.LayoutParams
                        .FLAG_KEEP_SCREEN_ON
                ) else window.clearFlags(
                    android.view.WindowManager.LayoutParams
                        .FLAG_KEEP_SCREEN_ON
                )
            } catch (_: Exception) {}
        }
    }

    override fun onDestroy() {
        gpsParar()
        super.onDestroy()
    }

    private fun gpsParar() {
        try {
            val lm = applicationContext
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.removeUpdates(gpsOyente)
        } catch (e: Exception) { /* sin permiso o sin servicio: nada que soltar */ }
        gpsEscuchando = false
    }

    private fun gpsPosicion(): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        val m = gpsUltima
        if (m == null) {
            out["ok"] = false
            return out
        }
        out["ok"] = true
        out["lat"] = m.latitude
        out["lon"] = m.longitude
        out["precision"] = if (m.hasAccuracy()) m.accuracy else null
        out["velocidad"] = if (m.hasSpeed()) m.speed else null
        out["proveedor"] = m.provider
        // Edad de la muestra en milisegundos, por el reloj desde el arranque
        // del equipo.
        out["hace"] = SystemClock.elapsedRealtime() - m.elapsedRealtimeNanos / 1_000_000
        return out
    }

    // Redes vecinas del último escaneo del sistema.
    private fun leerVecinas(): List<Map<String, Any?>> {
        val lista = ArrayList<Map<String, Any?>>()
        try {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE)
                as WifiManager
            @Suppress("DEPRECATION")
            for (r in wifi.scanResults) {
                val m = HashMap<String, Any?>()
                m["ssid"] = r.SSID
                m["bssid"] = r.BSSID
                m["rssi"] = r.level
                m["frecuencia"] = r.frequency
                m["ancho"] = r.channelWidth
                lista.add(m)
            }
        } catch (e: Exception) { /* sin permiso ni ubicación, no hay escaneo */ }
        return lista
    }

    // Pide un barrido nuevo; el resultado se lee después con "barridas".
    private fun pedirBarrido(): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        try {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE)
                as WifiManager
            @Suppress("DEPRECATION")
            val pedido = wifi.startScan()
            out["pedido"] = pedido
            // Se devuelve el estado del Wi-Fi para decirlo en la app.
            out["wifiPrendido"] = wifi.isWifiEnabled
        } catch (e: Exception) {
            out["pedido"] = false
            out["error"] = e.message
        }
        return out
    }

    // Lee el caché de escaneos del sistema sin pedir nada.
    // elapsedRealtime y los timestamps de cada red están en la misma
    // base: la app deriva la edad de la tanda.
    private fun leerBarridas(): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        val lista = ArrayList<Map<String, Any?>>()
        try {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE)
                as WifiManager
            out["ahoraDesdeArranque"] = SystemClock.elapsedRealtime()
            @Suppress("DEPRECATION")
            for (r in wifi.scanResults) {
                val m = HashMap<String, Any?>()
                m["ssid"] = r.SSID
                m["bssid"] = r.BSSID
                m["rssi"] = r.level
                m["frecuencia"] = r.frequency
                // timestamp de ScanResult: microsegundos desde el arranque.
                m["visto"] = r.timestamp / 1000
                m["cap"] = r.capabilities
                lista.add(m)
            }
            out["redes"] = lista
        } catch (e: Exception) {
            // Se lo diferencia de "cero redes" con el error.
            out["redes"] = lista
            out["error"] = e.message
        }
        return out
    }

    // Señal y datos de la conexión Wi-Fi actual.
    private fun leerWifi(): Map<String, Any?> {
        val out = HashMap<String, Any?>()
        out["esWifi"] = false
        try {
            val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            val red = cm.activeNetwork
            val caps = if (red != null) cm.getNetworkCapabilities(red) else null
            val esWifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            out["esWifi"] = esWifi
            out["hayInternet"] = caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            if (!esWifi) return out

            // Conexión según el WifiManager, leída solo cuando hace falta.
            @Suppress("DEPRECATION")
            val leerConexion = {
                (applicationContext.getSystemService(Context.WIFI_SERVICE)
                    as WifiManager).connectionInfo
            }

            // Android 12+: los datos de la conexión vienen en las
            // capacidades de la red.
            var conexion: WifiInfo? = null
            if (Build.VERSION.SDK_INT >= 31) {
                val ti = caps?.transportInfo
                if (ti is WifiInfo) conexion = ti
            } else {
                conexion = leerConexion()
            }
            // Sin BSSID o con SSID "unknown": probar con el WifiManager.
            if (conexion == null || conexion.bssid.isNullOrEmpty() ||
                (conexion.ssid ?: "").contains("unknown", ignoreCase = true)
            ) {
                try {
                    val porDispositivo: WifiInfo? = leerConexion()
                    if (porDispositivo != null) {
                        conexion = porDispositivo
                    }
                } catch (e: Exception) {}
            }
            if (conexion == null) return out

            // SSID vacío o "unknown": se manda null.
            val ssidCrudo = (conexion.ssid ?: "").trim('"')
            out["ssid"] = if (ssidCrudo.isEmpty() ||
                ssidCrudo.contains("unknown", ignoreCase = true)) null else ssidCrudo
            out["bssid"] = conexion.bssid
            out["rssi"] = conexion.rssi
            out["frecuencia"] = conexion.frequency
            out["enlaceBajada"] = conexion.linkSpeed
            if (Build.VERSION.SDK_INT >= 30) {
                // Velocidad de enlace de subida (Mbps).
                out["enlaceSubida"] = conexion.txLinkSpeedMbps
                // Estándar 802.11 de la conexión.
                out["estandar"] = conexion.wifiStandard
            }

            // Banda, derivada de la frecuencia central.
            val f = conexion.frequency
            out["banda"] = when {
                f in 2400..2500 -> "2.4"
                f in 4900..5900 -> "5"
                f >= 5925 -> "6"
                else -> null
            }
        } catch (e: Exception) {
            out["error"] = e.message
        }
        return out
    }
}
