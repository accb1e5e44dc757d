/*
 * Hosts the Compose screen of the delivery app and turns its four callbacks into actions: starting
 * and stopping the location service, opening turn-by-turn navigation, and geocoding a customer
 * address into a destination for that service. Starting GPS checks that device location is on,
 * then asks for permissions through the launcher field, which starts the service once fine or
 * coarse access is granted. Setting a destination first clears the stored destination keys, then
 * geocodes on an IO coroutine and sends the coordinates to the service on the main thread.
 * Navigation tries the Maps app and falls back to a web URL.
 */
package com.dranenia.entregador

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dranenia.entregador.ui.theme.DraneniaEntregadorTheme
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. Either fine or coarse access is enough to start the service.
     * The notification result is ignored, and if both location permissions are denied nothing
     * happens and no message is shown.
     */
    private val solicitacaoLocalizacao = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissoes ->
        val precisa = permissoes[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val aproximada = permissoes[Manifest.permission.ACCESS_COARSE_LOCATION] == true

        if (precisa || aproximada) {
            iniciarGps()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            DraneniaEntregadorTheme {
                // The lambdas are passed by position, so their order binds each one to a parameter
                // of AplicativoEntregador, and reordering them would swap behaviours.
                AplicativoEntregador(
                    { solicitarPermissaoEIniciarGps() },
                    { pararGps() },
                    { latitude, longitude, endereco ->
                        abrirRota(latitude, longitude, endereco)
                    },
                    { endereco ->
                        configurarDestinoCliente(endereco)
                    }
                )
            }
        }
    }

    private fun iniciarGps() {
        val intent = Intent(this, LocationService::class.java).apply {
            action = LocationService.ACTION_INICIAR
        }
        // A service started this way must call startForeground soon after, or the system stops it.
        startForegroundService(intent)
    }

    private fun pararGps() {
        val intent = Intent(this, LocationService::class.java).apply {
            action = LocationService.ACTION_PARAR
        }
        // Stopping goes through startService with an action rather than stopService, so the
        // service receives the request and handles its own shutdown.
        startService(intent)
    }


    @Suppress("DEPRECATION")
    private fun configurarDestinoCliente(endereco: String) {
        // Limpa o destino anterior e libera o novo monitoramento.
        getSharedPreferences("dranenia_gps", Context.MODE_PRIVATE)
            .edit()
            .remove("destino_latitude")
            .remove("destino_longitude")
            .remove("distancia_cliente_metros")
            .putBoolean("chegou_cliente", false)
            .apply()

        // The preference reset above runs synchronously before this, so stale distance and arrival
        // values are cleared even if geocoding fails. Geocoding blocks on network I/O, so it runs
        // on IO, and lifecycleScope cancels it if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Log.d("DRANENIA_GPS", "ENDEREÇO CLIENTE RECEBIDO: $endereco")

                if (!Geocoder.isPresent()) {
                    Log.e("DRANENIA_GPS", "GEOCODER NÃO DISPONÍVEL")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@MainActivity,
                            "Não foi possível localizar o endereço do cliente.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@launch
                }

                // The address is normalised before lookup. For example, "Rua A 10/Centro   Recife"
                // becomes "Rua A 10, Centro   Recife" and then "Rua A 10, Centro Recife".
                val enderecoBusca = endereco
                    .replace("/", ", ")
                    .replace(Regex("\\s+"), " ")
                    .trim()

                Log.d("DRANENIA_GPS", "BUSCANDO DESTINO: $enderecoBusca")

                val geocoder = Geocoder(this@MainActivity, Locale("pt", "BR"))
                // This synchronous overload is deprecated, hence the Suppress annotation. Up to
                // five matches are requested, but only the first is used.
                val resultado = geocoder.getFromLocationName(enderecoBusca, 5)
                val destino = resultado?.firstOrNull()

                if (destino == null) {
                    Log.e("DRANENIA_GPS", "ENDEREÇO DO CLIENTE NÃO LOCALIZADO: $enderecoBusca")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@MainActivity,
                            "Endereço do cliente não localizado pelo GPS.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@launch
                }

                val latitude = destino.latitude
                val longitude = destino.longitude

                Log.d("DRANENIA_GPS", "DESTINO ENCONTRADO: LAT=$latitude LONG=$longitude")

                // ACTION_DEFINIR_DESTINO goes through startForegroundService, so it also starts
                // the service if it is not already running.
                withContext(Dispatchers.Main) {
                    val intent = Intent(this@MainActivity, LocationService::class.java).apply {
                        action = LocationService.ACTION_DEFINIR_DESTINO
                        putExtra(LocationService.EXTRA_DESTINO_LATITUDE, latitude)
                        putExtra(LocationService.EXTRA_DESTINO_LONGITUDE, longitude)
                    }

                    startForegroundService(intent)
                    Log.d("DRANENIA_GPS", "DESTINO CLIENTE CONFIGURADO: $latitude, $longitude")
                }
            } catch (exception: Exception) {
                Log.e("DRANENIA_GPS", "ERRO AO CONFIGURAR DESTINO DO CLIENTE", exception)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@MainActivity,
                        "Erro ao localizar endereço do cliente: ${exception.message ?: "erro desconhecido"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun abrirRota(latitude: Double?, longitude: Double?, endereco: String) {
        try {
            // Valid coordinates take priority over the address text. For example, (-8.05, -34.9)
            // gives "-8.05,-34.9". A null or NaN latitude with "Rua X " gives "Rua X". No
            // coordinates and a blank address shows a toast and returns.
            val destinoBruto = when {
                latitude != null && longitude != null && !latitude.isNaN() && !longitude.isNaN() -> {
                    "$latitude,$longitude"
                }
                endereco.isNotBlank() -> {
                    endereco.trim()
                }
                else -> {
                    Toast.makeText(
                        this,
                        "Localização de destino não informada.",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
            }

            // Escapes commas and spaces for the query, so "-8.05,-34.9" becomes "-8.05%2C-34.9".
            val destinoCodificado = Uri.encode(destinoBruto)

            Log.d("DRANENIA_MAPS", "Abrindo rota para: $destinoBruto")
            Log.d("DRANENIA_MAPS", "Latitude recebida: $latitude | Longitude recebida: $longitude")

            // The navigation scheme with mode=d asks for driving directions.
            val uriGoogleMaps = Uri.parse(
                "google.navigation:q=$destinoCodificado&mode=d"
            )

            val intentGoogleMaps = Intent(
                Intent.ACTION_VIEW,
                uriGoogleMaps
            ).apply {
                // Restricting the intent to the Maps package makes startActivity throw when that
                // app is missing, which sends control to the inner catch.
                setPackage("com.google.android.apps.maps")
            }

            try {
                startActivity(intentGoogleMaps)
                Log.d("DRANENIA_MAPS", "Google Maps aberto com sucesso.")
            } catch (erro: Exception) {
                Log.w("DRANENIA_MAPS", "Falha ao abrir Google Maps. Usando fallback.", erro)

                val uriFallback = Uri.parse(
                    "https://www.google.com/maps/dir/?api=1&destination=" +
                            "$destinoCodificado&travelmode=driving&dir_action=navigate"
                )

                val intentFallback = Intent(Intent.ACTION_VIEW, uriFallback)
                // This intent has no package, so any app that handles web links can open it. If
                // none exists, the exception reaches the outer catch and its toast.
                startActivity(intentFallback)
            }
        } catch (erro: Exception) {
            Log.e("DRANENIA_MAPS", "Erro ao abrir rota.", erro)
            Toast.makeText(
                this,
                "Não foi possível abrir a rota até o destino.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun solicitarPermissaoEIniciarGps() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Se a localização do aparelho estiver desligada, abre as configurações.
        val gpsLigado = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

        // The method returns after opening settings, so the user must trigger the start again
        // after turning location on.
        if (!gpsLigado) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
            return
        }

        val fina = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val aproximada = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Permissions are requested only when neither one is held. If either is already granted,
        // the service starts directly and the notification permission is not asked for.
        if (!fina && !aproximada) {
            val permissoes = mutableListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )

            // From API 33 the notification permission is added to the same prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissoes.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            solicitacaoLocalizacao.launch(permissoes.toTypedArray())
        } else {
            iniciarGps()
        }
    }
}
