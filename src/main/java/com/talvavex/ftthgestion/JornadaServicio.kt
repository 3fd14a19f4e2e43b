package com.talvavex.ftthgestion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro continuo de la jornada.
 *
 *  - Corre en primer plano mientras la jornada está activa; se frena con [ACCION_PARAR]
 *    o cuando la jornada deja de estar activa.
 *  - Pide puntos cada ~30 s al GPS (y a la red como respaldo); guarda también velocidad,
 *    precisión y nivel de batería.
 *  - Los puntos se guardan en un archivo de texto aunque no haya Internet y se vacían
 *    al servidor por lotes cada ~2 min.
 */
class JornadaServicio : Service(), LocationListener {

  private var hilo: HandlerThread? = null
  private var h: Handler? = null
  private var ultimo: Location? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)

    // Pedido de parar o jornada no activa.
    if (intent?.action == ACCION_PARAR || !prefs.getBoolean("activa", false)) {
      // Vacía lo último en un hilo aparte y para el servicio.
      Thread {
        // Runs on its own thread because this method runs on the main thread, where network calls
        // are not allowed. It can keep running after the service has stopped.
        try { enviar(applicationContext) } catch (_: Exception) {}
        // Solo se borra el token si no quedaron puntos sin enviar; si quedaron, se
        // conserva para reintentar.
        if (pendientes(applicationContext) == 0) {
          // A missing url or token makes enviar return false and leaves points stored, so the
          // token stays as well.
          prefs.edit().remove("token").apply()
        }
      }.start()
      parar()
      return START_NOT_STICKY
    }

    // Called on every start command, including repeated ones, so the service enters the foreground
    // promptly each time.
    arrancarPrimerPlano()

    // Only the first start creates the thread, the listeners and the timer. Later starts do not
    // register them twice.
    if (hilo == null) {
      val ht = HandlerThread("jornada")
      ht.start()
      hilo = ht
      h = Handler(ht.looper)
      escuchar()
      // Tanda de envío cada ~2 min.
      h!!.postDelayed(object : Runnable {
        override fun run() {
          enviar(this@JornadaServicio)
          // Reschedules itself. After parar clears the handler and its queue, the chain stops.
          h?.postDelayed(this, ENVIAR_CADA_MS)
        }
      }, ENVIAR_CADA_MS)
    }
    // Si lo mata el sistema, vuelve solo.
    return START_STICKY
  }

  private fun arrancarPrimerPlano() {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val canal = NotificationChannel(
        CANAL, "Jornada", NotificationManager.IMPORTANCE_LOW
      )
      canal.description = "Aviso fijo mientras la jornada está en curso"
      nm.createNotificationChannel(canal)
    }
    val abrir = PendingIntent.getActivity(
      this, 0,
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE
    )
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      Notification.Builder(this, CANAL)
    else @Suppress("DEPRECATION") Notification.Builder(this)
    val aviso = b
      .setContentTitle("Jornada en curso")
      .setContentText("Se registra tu ubicación hasta que toques «Terminar jornada».")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setOngoing(true)
      .setContentIntent(abrir)
      .build()
    // From API 29 on, the foreground service type is given explicitly as location.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(NOTIF_ID, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    } else {
      startForeground(NOTIF_ID, aviso)
    }
  }

  /** GPS + red como respaldo, en el hilo de fondo. */
  private fun escuchar() {
    val lm = getSystemService(LOCATION_SERVICE) as LocationManager
    try {
      // A minimum distance of 0 means updates depend on time only. Both providers feed this same
      // listener, and onLocationChanged filters duplicates.
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, CADA_MS, 0f, this, hilo!!.looper)
    } catch (e: SecurityException) {
      // Records the missing permission, and the network provider is still tried.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putString("ultimoError", "falta el permiso de ubicación").apply()
    } catch (_: Exception) {}
    try {
      lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, CADA_MS, 0f, this, hilo!!.looper)
    } catch (_: Exception) {}
  }

  override fun onLocationChanged(l: Location) {
    // Descarta lecturas muy malas (peor que ~100 m).
    if (l.hasAccuracy() && l.accuracy > ACC_MAX) return
    // Evita guardar dos puntos casi iguales seguidos.
    val u = ultimo
    // Skips a reading taken less than 15 s after the last kept one unless it is at least twice as
    // precise. Example: last kept at 20 m, a 12 m reading 10 s later is skipped and a 9 m one is
    // kept.
    if (u != null && l.time - u.time < 15000 && l.accuracy >= u.accuracy / 2) return
    ultimo = l

    // -1 means no reading, and bat is only sent when it is 0 or above.
    var bat = -1
    try {
      val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
      bat = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    } catch (_: Exception) {}

    val obj = JSONObject()
      .put("t", l.time)
      .put("lat", l.latitude)
      .put("lng", l.longitude)
    if (l.hasAccuracy()) obj.put("acc", l.accuracy.toDouble())
    if (l.hasSpeed()) obj.put("vel", l.speed.toDouble())
    if (bat >= 0) obj.put("bat", bat)

    // Se guarda SIN Internet — es el dato del celular, NO depende de la red.
    synchronized(Companion) { archivo(this).appendText(obj.toString() + "\n") }
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong("ultimoPunto", l.time).apply()
  }

  private fun parar() {
    try {
      (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    } catch (_: Exception) {}
    h?.removeCallbacksAndMessages(null)
    hilo?.quitSafely()
    hilo = null
    h = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    try {
      (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    } catch (_: Exception) {}
    hilo?.quitSafely()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  @Deprecated("Android < 10")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
  override fun onProviderEnabled(provider: String) {}
  override fun onProviderDisabled(provider: String) {}

  companion object {
    const val PREFS = "jornada"
    const val ACCION_PARAR = "com.talvavex.ftthgestion.JORNADA_PARAR"
    private const val CANAL = "jornada"
    private const val NOTIF_ID = 4711
    private const val CADA_MS = 30_000L
    private const val ENVIAR_CADA_MS = 2 * 60_000L
    private const val ACC_MAX = 100f
    private const val TANDA = 500

    fun archivo(ctx: Context): File = File(ctx.filesDir, "jornada_puntos.jsonl")

    /** Puntos guardados en el archivo que aún no se entregaron. */
    fun pendientes(ctx: Context): Int {
      try {
        val a = archivo(ctx)
        // Blank lines are not counted, the same filter enviar uses.
        if (a.exists()) return a.readLines().count { it.isNotBlank() }
      } catch (_: Exception) {}
      return 0
    }

    /**
     * Estado del celular — viaja con CADA envío (liviano). Sirve para ver si el
     * celular tiene bien los permisos y guardando.
     */
    fun telefono(ctx: Context): JSONObject {
      val o = JSONObject()
      try {
        // Before API 29 there is no separate background-location permission, so the value is true.
        o.put("siempre", Build.VERSION.SDK_INT < 29 ||
          ctx.checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == android.content.pm.PackageManager.PERMISSION_GRANTED)
      } catch (e: Exception) { o.put("siempre", false) }
      try {
        val lm = ctx.getSystemService(LOCATION_SERVICE) as LocationManager
        o.put("gps", lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
      } catch (e: Exception) { o.put("gps", false) }
      try {
        val pm = ctx.getSystemService(POWER_SERVICE) as PowerManager
        o.put("bateria", pm.isIgnoringBatteryOptimizations(ctx.packageName))
      } catch (e: Exception) { o.put("bateria", false) }
      try {
        // A null versionName is sent as an empty string.
        o.put("v", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "")
      } catch (e: Exception) {}
      return o
    }

    /** Vacía los puntos guardados al servidor, en lotes de [TANDA]. Sincronizado para
     *  que dos envíos no se pisen. */
    @Synchronized
    fun enviar(ctx: Context): Boolean {
      val prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
      // Without url or token nothing is sent and the result is false. A missing or empty file
      // returns true.
      val server = prefs.getString("url", null) ?: return false
      val token = prefs.getString("token", null) ?: return false

      val archivo = archivo(ctx)
      if (!archivo.exists()) return true
      val lineas = archivo.readLines().filter { it.isNotBlank() }
      if (lineas.isEmpty()) return true
      // Each call sends one batch only. At one call per timer tick, 1200 stored points need three
      // ticks.
      val lote = lineas.take(TANDA)

      // A line cut off mid-write does not parse: it is left out of the body, and goes from the file
      // with its batch.
      val obj = JSONObject()
        .put("puntos", JSONArray(lote.mapNotNull {
          try { JSONObject(it) } catch (_: Exception) { null }
        }))
        .put("tel", telefono(ctx))
      try {
        val c = URL("$server/api/recorridos/puntos").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer $token")
        val cod = try {
          c.outputStream.use { it.write(obj.toString().toByteArray(Charsets.UTF_8)) }
          c.responseCode
        } finally { c.disconnect() }
        if (cod in 200..299) {
          // Quita del archivo SOLO lo confirmado; lo que llegó mientras tanto queda.
          val resto = archivo.readLines().filter { it.isNotBlank() }
          // Drops exactly the lines of the batch, counted from the top of a fresh read, so only
          // lines at the front are removed. Appends lock the same companion monitor, so they wait
          // until this send ends. Example: 1200 lines and a batch of 500 leave 700 lines ending in
          // a newline; exactly 500 leaves an empty file.
          archivo.writeText(resto.drop(lote.size).joinToString("\n") + if (resto.size > lote.size) "\n" else "")
          prefs.edit().putLong("ultimoEnvio", System.currentTimeMillis()).remove("ultimoError").apply()
          return true
        }
        prefs.edit().putString(
          "ultimoError",
          if (cod == 401) "la sesión venció: volvé a entrar al sistema"
          else "el servidor contestó $cod"
        ).apply()
        return false
      } catch (e: Exception) {
        prefs.edit().putString("ultimoError", "sin conexión (${e.javaClass.simpleName})").apply()
        // Sin red: se conserva todo para reintentar.
        return false
      }
    }
  }
}
