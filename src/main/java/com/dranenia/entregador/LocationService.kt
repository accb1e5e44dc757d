/*
 * Runs a foreground service that tracks the courier's position and decides when they have reached
 * the customer. Start, stop and destination commands arrive as Intent actions in onStartCommand.
 * Starting posts the ongoing notification and registers a fused-location callback. Its fixes, plus
 * one immediate current-location fix, go through salvarLocalizacao and then
 * verificarChegadaCliente. Other code can read the last fix, the destination, the latest distance
 * and the arrival flag from the "dranenia_gps" SharedPreferences, while the count of consecutive
 * in-radius fixes lives only in memory.
 */
package com.dranenia.entregador

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Foreground service that saves each location fix to the "dranenia_gps" preferences and marks
 * arrival at the customer's destination after LEITURAS_NECESSARIAS consecutive fixes within
 * RAIO_CHEGADA_METROS.
 */
class LocationService : Service() {

    /**
     * Created in onCreate; every start, stop and destination change goes through this same client.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set true only once requestLocationUpdates succeeds; it keeps iniciarGps from registering the
     * callback twice, so it must be cleared whenever the callback is removed.
     */
    private var gpsAtivo = false
    /**
     * Any fix outside the radius resets this to zero. It is held in memory only, so a recreated
     * service counts again from zero while the persisted arrival flag survives.
     */
    private var leiturasDentroDoRaio = 0

    /**
     * One callback instance is kept so that removeLocationUpdates unregisters exactly the one
     * passed to requestLocationUpdates.
     */
    private lateinit var locationCallback: LocationCallback

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        leiturasDentroDoRaio = 0
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A batch with no last location is ignored; the stored fix and the stored distance
                // are both computed from this same location.
                val location = result.lastLocation ?: return
                salvarLocalizacao(location)
                verificarChegadaCliente(location)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a START_STICKY restart can deliver, matches no branch, so nothing
        // is started in that case; unknown actions are ignored the same way.
        when (intent?.action) {
            ACTION_INICIAR -> {
                iniciarServico()
                iniciarGps()
            }

            ACTION_PARAR -> {
                pararGps()
                // STOP_FOREGROUND_REMOVE also takes down the ongoing notification before the
                // service stops itself.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_DEFINIR_DESTINO -> {
                // NaN is the default for a missing extra, so a command lacking either coordinate
                // leaves the destination, the flags and the GPS untouched.
                val latitude = intent.getDoubleExtra(EXTRA_DESTINO_LATITUDE, Double.NaN)
                val longitude = intent.getDoubleExtra(EXTRA_DESTINO_LONGITUDE, Double.NaN)

                if (!latitude.isNaN() && !longitude.isNaN()) {
                    val prefs = getSharedPreferences("dranenia_gps", MODE_PRIVATE)

                    // Coordinates are stored as strings because SharedPreferences has no double
                    // putter, and verificarChegadaCliente parses them back; clearing the arrival
                    // flag and the old distance lets arrival be detected anew for this
                    // destination.
                    prefs.edit()
                        .putString("destino_latitude", latitude.toString())
                        .putString("destino_longitude", longitude.toString())
                        .putBoolean("chegou_cliente", false)
                        .remove("distancia_cliente_metros")
                        .apply()

                    // Fixes counted toward the previous destination must not count toward the new
                    // one.
                    leiturasDentroDoRaio = 0

                    Log.d(
                        "DRANENIA_GPS",
                        "DESTINO CLIENTE: $latitude, $longitude"
                    )
                    // Any exception from removing the callback is swallowed so that the restart
                    // below still runs.
                    try {
                        fusedLocationClient.removeLocationUpdates(locationCallback)
                    } catch (_: Exception) {
                        // silencioso
                    }

                    // Cleared so that iniciarGps below does not return early at its already-active
                    // check and actually registers again.
                    gpsAtivo = false

                    Log.d(
                        "DRANENIA_GPS",
                        "REINICIANDO GPS PARA O DESTINO DO CLIENTE"
                    )

                    // This also puts the service in the foreground, so a destination command works
                    // even if ACTION_INICIAR was never sent.
                    iniciarServico()
                    iniciarGps()
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, usually with a
        // null intent.
        return START_STICKY
    }

    /**
     * Uses a fixed NOTIFICATION_ID, so repeated calls replace the same notification rather than
     * adding another.
     */
    private fun iniciarServico() {
        criarCanalNotificacao()

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Dranenia Entregador")
            .setContentText("Localização do entregador ativa")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Creating a channel whose ID already exists does not add a second one, so this can run on
     * every start.
     */
    private fun criarCanalNotificacao() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Localização do entregador",
            NotificationManager.IMPORTANCE_LOW
        )

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Permission is checked at runtime below, hence the lint suppression; the method exits early
     * if the callback is already registered.
     */
    @SuppressLint("MissingPermission")
    private fun iniciarGps() {

        if (gpsAtivo) {
            Log.d("DRANENIA_GPS", "GPS JÁ ESTAVA ATIVO")
            return
        }

        val temPermissaoFina =
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        val temPermissaoAproximada =
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        Log.d(
            "DRANENIA_GPS",
            "PERMISSÃO GPS | PRECISA=$temPermissaoFina | APROXIMADA=$temPermissaoAproximada"
        )

        // Either permission is enough to continue; without both, the method returns with gpsAtivo
        // still false, so a later start can try again.
        if (!temPermissaoFina && !temPermissaoAproximada) {
            Log.e("DRANENIA_GPS", "Permissão de localização não concedida")
            return
        }

        // Asks for a fix about every 5000 ms, accepts them as often as every 2000 ms, and does not
        // wait for an accurate first fix.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5000
        )
            .setMinUpdateIntervalMillis(2000)
            .setWaitForAccurateLocation(false)
            .build()

        // Callbacks are delivered on mainLooper and task listeners run on the main thread by
        // default, so gpsAtivo and leiturasDentroDoRaio are only touched from that thread.
        fusedLocationClient
            .requestLocationUpdates(
                locationRequest,
                locationCallback,
                mainLooper
            )
            .addOnSuccessListener {
                // Only a successful registration marks the GPS as active.
                gpsAtivo = true

                Log.d(
                    "DRANENIA_GPS",
                    "GPS INICIADO - CALLBACK REGISTRADO"
                )

                // Tentativa IMEDIATA de obter localização atual
                fusedLocationClient
                    .getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        null
                    )
                    .addOnSuccessListener { location ->

                        if (location != null) {
                            Log.d(
                                "DRANENIA_GPS",
                                "LOCALIZAÇÃO ATUAL FORÇADA: LAT=${location.latitude} LONG=${location.longitude} PRECISAO=${location.accuracy}"
                            )

                            // This fix goes through the same save and arrival check as callback
                            // fixes, so it also counts toward LEITURAS_NECESSARIAS.
                            salvarLocalizacao(location)
                            verificarChegadaCliente(location)
                        } else {
                            Log.e(
                                "DRANENIA_GPS",
                                "LOCALIZAÇÃO ATUAL RETORNOU NULL"
                            )
                        }
                    }
                    .addOnFailureListener { erro ->
                        Log.e(
                            "DRANENIA_GPS",
                            "ERRO AO OBTER LOCALIZAÇÃO ATUAL",
                            erro
                        )
                    }
            }
            .addOnFailureListener { erro ->
                gpsAtivo = false

                Log.e(
                    "DRANENIA_GPS",
                    "ERRO AO REGISTRAR GPS",
                    erro
                )
            }
    }

    private fun pararGps() {
        // Clearing gpsAtivo after removing the callback lets a later iniciarGps register it again.
        fusedLocationClient.removeLocationUpdates(locationCallback)

        gpsAtivo = false

        Log.d("DRANENIA_GPS", "GPS PARADO")
    }

    /**
     * Overwrites the single last-fix record, with the wall-clock time of saving rather than the
     * fix's own time.
     */
    private fun salvarLocalizacao(location: android.location.Location) {

        val latitude = location.latitude
        val longitude = location.longitude
        val precisao = location.accuracy

        val prefs = getSharedPreferences("dranenia_gps", MODE_PRIVATE)

        prefs.edit()
            .putString("latitude", latitude.toString())
            .putString("longitude", longitude.toString())
            .putFloat("precisao", precisao)
            .putLong("timestamp", System.currentTimeMillis())
            .apply()

        Log.d(
            "DRANENIA_GPS",
            "LAT=$latitude LONG=$longitude PRECISAO=$precisao"
        )
    }
    /**
     * Example with a radius of 50 and 2 readings: fixes at 40, 70, 30 and 45 metres give counts 1,
     * 0, 1 and 2, so chegou_cliente becomes true on the fourth fix.
     */
    private fun verificarChegadaCliente(
        location: android.location.Location
    ) {
        val prefs = getSharedPreferences("dranenia_gps", MODE_PRIVATE)
        val destinoLatitude = prefs.getString("destino_latitude", null)?.toDoubleOrNull()
        val destinoLongitude = prefs.getString("destino_longitude", null)?.toDoubleOrNull()

        if (destinoLatitude == null || destinoLongitude == null) {
            Log.d("DRANENIA_GPS", "DESTINO AINDA NÃO CONFIGURADO")
            return
        }

        // Once arrival is recorded the method stops here, so the stored distance and the counter
        // stay frozen until a new destination resets the flag.
        val chegouCliente = prefs.getBoolean("chegou_cliente", false)
        if (chegouCliente) {
            return
        }
        // distanceBetween writes the distance in metres to element 0; one slot is enough because
        // no bearing is needed.
        val resultados = FloatArray(1)
        android.location.Location.distanceBetween(
            location.latitude,
            location.longitude,
            destinoLatitude,
            destinoLongitude,
            resultados
        )
        val distanciaMetros = resultados[0]
        // Written on every fix before arrival so that readers see the latest distance.
        prefs.edit()
            .putFloat("distancia_cliente_metros", distanciaMetros)
            .apply()

        Log.d(
            "DRANENIA_GPS",
            "DISTANCIA CLIENTE: ${distanciaMetros.toInt()} metros | RAIO: ${RAIO_CHEGADA_METROS} metros | LEITURAS: $leiturasDentroDoRaio/${LEITURAS_NECESSARIAS}"
        )

        // The boundary counts as inside, so a fix exactly 50 metres away increments the counter.
        if (distanciaMetros <= RAIO_CHEGADA_METROS) {
            leiturasDentroDoRaio += 1
            Log.d(
                "DRANENIA_GPS",
                "DENTRO DO RAIO: $leiturasDentroDoRaio/$LEITURAS_NECESSARIAS"
            )
            // Because the flag makes later calls return early, arrival is written once per
            // destination.
            if (leiturasDentroDoRaio >= LEITURAS_NECESSARIAS) {
                prefs.edit()
                    .putBoolean("chegou_cliente", true)
                    .putFloat("distancia_cliente_metros", distanciaMetros)
                    .apply()

                Log.d(
                    "DRANENIA_GPS",
                    "CHEGOU AO CLIENTE: ${distanciaMetros.toInt()} metros"
                )
            }
        } else {
            // A single fix outside the radius breaks the streak, so the required readings must be
            // consecutive.
            leiturasDentroDoRaio = 0

            Log.d(
                "DRANENIA_GPS",
                "FORA DO RAIO: ${distanciaMetros.toInt()} metros"
            )
        }
    }
    /**
     * Removes location updates before teardown so that the callback does not outlive the service.
     */
    override fun onDestroy() {
        pararGps()
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Action strings that callers put on the start Intent; onStartCommand dispatches on them.
         */
        const val ACTION_INICIAR = "ACTION_INICIAR"
        const val ACTION_PARAR = "ACTION_PARAR"
        const val ACTION_DEFINIR_DESTINO = "ACTION_DEFINIR_DESTINO"

        /**
         * Extras that ACTION_DEFINIR_DESTINO reads with a NaN default.
         */
        const val EXTRA_DESTINO_LATITUDE = "EXTRA_DESTINO_LATITUDE"
        const val EXTRA_DESTINO_LONGITUDE = "EXTRA_DESTINO_LONGITUDE"

        private const val CHANNEL_ID = "dranenia_gps"
        private const val NOTIFICATION_ID = 1001

        /**
         * At the requested 2 to 5 second interval, arrival is marked about one update after the
         * first fix inside the radius.
         */
        private const val RAIO_CHEGADA_METROS = 50f
        private const val LEITURAS_NECESSARIAS = 2
    }
}
