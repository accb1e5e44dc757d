/*
 * Base for Robolectric tests of MainActivity: each test gets its own stub server, whose URL goes
 * into urlServidor before the test body runs. Tests drive the Compose UI by visible text and by
 * field index, and make moves of their own on the server through the same remote calls the app
 * uses. The waiting helpers poll in real time while draining the main looper, so checks on the UI
 * should go through esperar.
 */
package com.dranenia.entregador

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dranenia.entregador.stubs.ServidorEntregadorStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity started as Android does, against the stub server on a free port.
 */
abstract class TesteAplicativo {
    @get:Rule
    val regra = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty server on its
     * own free port, which fecharServidor stops afterwards.
     */
    protected val servidor = ServidorEntregadorStub()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val telefone = "11999990000"

    @Before
    fun apontarServidor() {
        urlServidor = servidor.url
    }

    @After
    fun fecharServidor() = servidor.close()

    /** Waits in real time, running the main looper, where the app's coroutines resume. */
    protected fun esperar(condicao: () -> Boolean) = regra.waitUntil(10_000) {
        // Draining queued main-thread work on every poll is what lets the app's state move at all;
        // the wait fails after 10_000 ms.
        shadowOf(Looper.getMainLooper()).idle()
        condicao()
    }

    protected fun esperarTexto(texto: String, parte: Boolean = false) =
        esperar { regra.onAllNodesWithText(texto, substring = parte).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only the most recent toast is compared, so a later toast hides an earlier match.
     */
    protected fun esperarToast(texto: String) = esperar { ShadowToast.getTextOfLatestToast() == texto }

    protected fun clicar(texto: String) = regra.onNodeWithText(texto).performClick()

    /**
     * campo counts editable nodes in tree order; preencherLogin relies on the phone field being
     * first and the password second.
     */
    protected fun digitar(campo: Int, texto: String) =
        regra.onAllNodes(hasSetTextAction())[campo].performTextInput(texto)

    /** Location on and allowed, so that signing in starts tracking. */
    protected fun permitirLocalizacao() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
    }

    protected fun preencherLogin(telefone: String, senha: String) {
        digitar(0, telefone)
        digitar(1, senha)
        clicar("Entrar")
    }

    /** Registers the courier on the server (refused when already there) and signs in on the login screen. */
    protected fun entrar() {
        enviarCadastroEntregador("Carlos", telefone, "segredo")
        preencherLogin(telefone, "segredo")
        esperarTexto("Ver entregas disponíveis")
    }

    /** Session of another device, for moves on the server beside the app. */
    protected fun sessao(telefone: String = this.telefone): String {
        // When the phone is already registered, as after entrar, the registration is refused and
        // the login opens a second session for that same courier.
        enviarCadastroEntregador("Outro", telefone, "segredo")
        return loginEntregador(telefone, "segredo").second
    }

    protected fun novaEntrega(estabelecimento: String = "Padaria Sol") = servidor.adicionarEntrega(
        estabelecimento, "Rua das Flores 10", "Av. Brasil 200, Centro", 8.5, "1234",
        latitudeLoja = -23.5, longitudeLoja = -46.6
    )

    /** Takes a delivery on the server through the given status. */
    protected fun avancarNoServidor(token: String, id: Int, ate: StatusEntrega) {
        // Skips the enum's first entry and sends each later one up to ate, in order: with ate at
        // ordinal 3, ordinals 1, 2 and 3 are sent. The code goes only with CONCLUIDA and is the
        // one novaEntrega sets.
        for (status in StatusEntrega.entries.subList(1, ate.ordinal + 1)) {
            atualizarStatusEntregaRemoto(token, id, status.name, "1234".takeIf { status == StatusEntrega.CONCLUIDA })
        }
    }

    protected fun servicosIniciados(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()
}
