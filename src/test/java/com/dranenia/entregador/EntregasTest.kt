/*
 * Robolectric tests of the delivery flow. They cover the highlight and sound for a delivery that
 * appears later, accepting one already taken by another courier, walking the statuses with the
 * routes and destination they open, the arrival check from location fixes, completion by code, and
 * cancellation. Platform pieces are faked at their edges: geocoding through a proxied system
 * location binder, media through ShadowMediaPlayer, and fixes by calling the location service's
 * own callback.
 */
package com.dranenia.entregador

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.ILocationManager
import android.location.Location
import android.location.provider.IGeocodeCallback
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.lang.reflect.Proxy
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowServiceManager

@RunWith(AndroidJUnit4::class)
class EntregasTest : TesteAplicativo() {

    private fun abrirLista() {
        entrar()
        clicar("Ver entregas disponíveis")
    }

    /**
     * Returns the top edge in root coordinates; a smaller value means higher on screen, which is
     * how the tests compare order.
     */
    private fun topo(texto: String) = regra.onNodeWithText(texto).fetchSemanticsNode().boundsInRoot.top

    /**
     * Drains the queue of started activities and keeps the data URIs of view intents. Each call
     * consumes what it reads, so a later call sees only newer routes.
     */
    private fun rotasAbertas() = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Intent.ACTION_VIEW }.map { it.data.toString() }.toList()

    /** The system's geocoding service, answering every address with one place. */
    private fun geocodificarComo(latitude: Double, longitude: Double) {
        // A dynamic proxy stands in for the system service. forwardGeocode answers through the
        // callback passed as its second argument, and every other call returns null.
        val servico = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILocationManager::class.java)) { _, metodo, argumentos ->
            if (metodo.name == "forwardGeocode") {
                val lugar = Address(Locale("pt", "BR")).apply { this.latitude = latitude; this.longitude = longitude }
                (argumentos[1] as IGeocodeCallback).onResults(listOf(lugar))
            }
            null
        } as ILocationManager
        // The proxy is registered under the location service name, so geocoding requests reach it.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager::class.java, servico)
    }

    @Test
    fun entregaQueApareceDepoisFicaEmDestaqueNoTopoComSom() {
        var som: ShadowMediaPlayer? = null
        // Every media source reports a duration so the player can prepare, and the create listener
        // keeps the shadow to check that playback started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, sombra -> som = sombra }
        val outro = sessao("11888880000")
        val devolvida = novaEntrega("Padaria Sol")
        novaEntrega("Mercado Lua")
        // Another courier holds Padaria Sol during the first load, so the first answer records
        // only Mercado Lua. Cancelling the hold later makes Padaria Sol's id new.
        atualizarStatusEntregaRemoto(outro, devolvida, "ACEITA")
        abrirLista()
        esperarTexto("Mercado Lua")
        regra.onNodeWithText("NOVA ENTREGA").assertDoesNotExist()

        cancelarEntregaRemoto(outro, devolvida)
        // Advancing by the 5-second polling interval lets the next poll run.
        regra.mainClock.advanceTimeBy(5_000)
        esperarTexto("NOVA ENTREGA")
        assertTrue(topo("NOVA ENTREGA") < topo("Padaria Sol") && topo("Padaria Sol") < topo("Mercado Lua"))
        assertEquals(ShadowMediaPlayer.State.STARTED, som!!.state)
    }

    @Test
    fun aceitaEntregaEAvisaQuandoOutroEntregadorPegouAntes() {
        val outro = sessao("11888880000")
        novaEntrega("Padaria Sol")
        val tomada = novaEntrega("Mercado Lua")
        abrirLista()
        esperarTexto("Mercado Lua")
        atualizarStatusEntregaRemoto(outro, tomada, "ACEITA")
        // Index 0 is the top card, Mercado Lua, which was created last and has just been taken by
        // the other courier.
        regra.onAllNodesWithText("ACEITAR ENTREGA")[0].performClick()
        esperarToast("Esta entrega já foi aceita por outro entregador.")
        esperar { regra.onAllNodesWithText("Mercado Lua").fetchSemanticsNodes().isEmpty() }

        clicar("ACEITAR ENTREGA")
        esperarTexto("Entrega aceita")
    }

    @Test
    fun percorreAsEtapasComRotasEDestinoDoCliente() {
        geocodificarComo(-23.55, -46.63)
        novaEntrega()
        abrirLista()
        esperarTexto("ACEITAR ENTREGA")
        clicar("ACEITAR ENTREGA")
        esperarTexto("Entrega aceita")
        clicar("IR PARA A LOJA")
        esperarTexto("A caminho da loja")
        // The shop route is built from coordinates, while the customer route below uses the
        // encoded address text.
        assertEquals(listOf("google.navigation:q=-23.5%2C-46.6&mode=d"), rotasAbertas())
        clicar("CONFIRMAR RETIRADA")
        esperarTexto("Pedido retirado")
        clicar("IR PARA O CLIENTE")
        esperarTexto("A caminho do cliente")
        assertEquals(listOf("google.navigation:q=${Uri.encode("Av. Brasil 200, Centro")}&mode=d"), rotasAbertas())

        val servicos = mutableListOf<Intent>()
        // Started services are collected across retries, since each check may read a different
        // set.
        esperar { servicos += servicosIniciados(); servicos.any { it.action == LocationService.ACTION_DEFINIR_DESTINO } }
        val destino = servicos.first { it.action == LocationService.ACTION_DEFINIR_DESTINO }
        assertEquals(-23.55, destino.getDoubleExtra(LocationService.EXTRA_DESTINO_LATITUDE, 0.0), 0.0)
        assertEquals(-46.63, destino.getDoubleExtra(LocationService.EXTRA_DESTINO_LONGITUDE, 0.0), 0.0)
    }

    @Test
    fun duasLeiturasPertoDoClienteMostramOCampoDoCodigo() {
        // The delivery is already on the way to the customer on the server, so opening the list
        // jumps straight to the in-progress screen, and no distance has been stored yet.
        avancarNoServidor(sessao(), novaEntrega(), StatusEntrega.A_CAMINHO_DO_CLIENTE)
        abrirLista()
        esperarTexto("Aguardando localização do destino...")
        val servico = Robolectric.buildService(LocationService::class.java).create().get()
        servico.onStartCommand(
            Intent(LocationService.ACTION_DEFINIR_DESTINO)
                .putExtra(LocationService.EXTRA_DESTINO_LATITUDE, -23.55)
                .putExtra(LocationService.EXTRA_DESTINO_LONGITUDE, -46.63),
            0, 1
        )
        // Play services would call the service's callback with each fix.
        val callback = LocationService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(servico) as LocationCallback
        // Moves the fix north by the given metres at 111,320 m per degree of latitude; 20 m is
        // about 0.00018 degrees.
        val leitura = { metrosAoNorte: Double ->
            val fixo = Location("gps").apply { latitude = -23.55 + metrosAoNorte / 111_320.0; longitude = -46.63 }
            callback.onLocationResult(LocationResult.create(listOf(fixo)))
        }

        leitura(1_000.0)
        esperarTexto("Distância aproximada:", parte = true)
        // A near reading broken by a far one does not count; only the two consecutive near
        // readings that follow reveal the code field.
        leitura(20.0)
        leitura(300.0)
        leitura(20.0)
        regra.onNodeWithText("CÓDIGO DE ENTREGA").assertDoesNotExist()
        leitura(10.0)
        esperarTexto("CÓDIGO DE ENTREGA")
    }

    @Test
    fun concluiSoComOCodigoCertoEConfirmaDeVoltaALista() {
        avancarNoServidor(sessao(), novaEntrega(), StatusEntrega.A_CAMINHO_DO_CLIENTE)
        // commit writes synchronously, so the arrival flag is stored before the screen reads it.
        app.getSharedPreferences("dranenia_gps", Context.MODE_PRIVATE).edit().putBoolean("chegou_cliente", true).commit()
        abrirLista()
        esperarTexto("CÓDIGO DE ENTREGA")
        // A wrong code keeps the in-progress screen open and shows the error.
        digitar(0, "0000")
        clicar("CONCLUIR ENTREGA")
        esperarTexto("Código inválido. Confira com o cliente.")

        regra.onAllNodes(hasSetTextAction())[0].performTextReplacement("1234")
        clicar("CONCLUIR ENTREGA")
        esperarTexto("ENTREGA CONCLUÍDA")
        // There are two matches: the delivery's value and the day's earnings.
        regra.onAllNodesWithText("R$ 8,50").assertCountEquals(2)
        regra.onNodeWithText("1").assertExists()

        clicar("CONFIRMAR E VOLTAR")
        esperarToast("Entrega confirmada.")
        esperarTexto("Nenhuma entrega disponível no momento.")
    }

    @Test
    fun cancelaPeloDialogoEAEntregaVoltaParaALista() {
        avancarNoServidor(sessao(), novaEntrega(), StatusEntrega.ACEITA)
        abrirLista()
        esperarTexto("Entrega aceita")
        // The delivery returns to the list only after the server confirms the cancellation.
        clicar("CANCELAR CORRIDA")
        clicar("Sim, cancelar")
        esperarToast("Entrega cancelada.")
        esperarTexto("ACEITAR ENTREGA")
    }
}
