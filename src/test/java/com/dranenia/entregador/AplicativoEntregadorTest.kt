/*
 * Robolectric tests drive the app's Compose UI through helpers inherited from TesteAplicativo,
 * against its servidor object. They cover sign-in, sign-up, session persistence, the home totals,
 * the wallet's period filter and the PIX key form. Each test first builds its state on the server,
 * then signs in and reads the results from the screen, the toasts and the started services.
 */
package com.dranenia.entregador

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class AplicativoEntregadorTest : TesteAplicativo() {

    @Test
    fun entraComSenhaCertaERecusaSenhaErrada() {
        enviarCadastroEntregador("Carlos", telefone, "segredo")
        preencherLogin(telefone, "errada")
        esperarToast("Senha incorreta.")
        regra.onNodeWithText("Criar conta").assertExists()

        // Index 1 is the password field. The phone typed earlier stays in place after the
        // rejection, so only the password is replaced.
        regra.onAllNodes(hasSetTextAction())[1].performTextReplacement("segredo")
        clicar("Entrar")
        esperarTexto("Ver entregas disponíveis")
    }

    @Test
    fun semServidorOLoginAvisaSemQuebrar() {
        // With the server closed, every request fails to connect, and the login screen must stay
        // usable.
        servidor.close()
        preencherLogin(telefone, "segredo")
        esperarToast("Não foi possível conectar ao servidor.")
        regra.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun criaContaERecusaTelefoneJaCadastrado() {
        // The same phone is registered twice: the first pass succeeds, and the second is refused
        // and leaves the form open.
        repeat(2) {
            clicar("Criar conta")
            digitar(0, "Carlos")
            digitar(1, telefone)
            digitar(2, "segredo")
            clicar("Cadastrar")
            esperarToast(if (it == 0) "Cadastro realizado com sucesso." else "Telefone já cadastrado.")
        }
        regra.onNodeWithText("Cadastrar").assertExists()
        clicar("Voltar")
        preencherLogin(telefone, "segredo")
        esperarTexto("Ver entregas disponíveis")
    }

    @Test
    fun continuaConectadoAoReiniciarESaiPeloPerfil() {
        permitirLocalizacao()
        entrar()
        // Recreating the activity must keep the session, and after logout it must not bring the
        // session back.
        regra.activityRule.scenario.recreate()
        esperarTexto("Ver entregas disponíveis")

        clicar("Perfil")
        clicar("Sair")
        esperarTexto("Criar conta")
        regra.activityRule.scenario.recreate()
        esperarTexto("Criar conta")
        assertNull(app.getSharedPreferences("dranenia_entregador", Context.MODE_PRIVATE).getString("token", null))
        // Logout must also stop the location service, so the last started service intent carries
        // the stop action.
        assertEquals(LocationService.ACTION_PARAR, servicosIniciados().last().action)
    }

    @Test
    fun inicioMostraTotaisDoDiaEIniciaLocalizacao() {
        permitirLocalizacao()
        // One delivery completed before sign-in gives home totals of R$ 8,50 and a count of 1.
        // single() also proves the location service was started exactly once.
        avancarNoServidor(sessao(), novaEntrega(), StatusEntrega.CONCLUIDA)
        entrar()
        esperarTexto("R$ 8,50")
        regra.onNodeWithText("1").assertExists()
        assertEquals(LocationService.ACTION_INICIAR, servicosIniciados().single().action)
    }

    /**
     * The helper opens the date dialog from the button whose label contains botao, idles the main
     * looper so the dialog exists, then sets and confirms the date. DatePicker months count from
     * zero, hence the minus one. The label then reads the date in LocalDate's ISO form.
     */
    private fun escolherData(botao: String, data: LocalDate) {
        regra.onNodeWithText(botao, substring = true).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialogo = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialogo.updateDate(data.year, data.monthValue - 1, data.dayOfMonth)
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        esperarTexto("$botao $data")
    }

    @Test
    fun carteiraFiltraPeriodoERecusaInicioDepoisDoFim() {
        val token = sessao()
        avancarNoServidor(token, novaEntrega(), StatusEntrega.CONCLUIDA)
        // Forty days back falls outside the initial period, as the empty-withdrawals assertion
        // shows.
        val diaDoResgate = LocalDate.now().minusDays(40)
        servidor.registrarResgate(telefone, 5.0, diaDoResgate)
        entrar()
        clicar("Carteira")
        esperarTexto("Entrega #1: R$ 8,50 (CREDITADO)")
        // The balance of 3,50 is the credited 8,50 minus the 5,00 withdrawal, even though the
        // withdrawal lies outside the shown period.
        regra.onNodeWithText("R$ 3,50").assertExists()
        regra.onNodeWithText("Nenhum resgate no período.").assertExists()

        escolherData("Início:", diaDoResgate)
        clicar("Filtrar")
        esperarTexto("Resgate: R$ 5,00 (PAGO)")

        // A start date after the end date is refused, and the previous list stays.
        escolherData("Início:", LocalDate.now().plusDays(1))
        clicar("Filtrar")
        esperarToast("A data inicial não pode ser maior que a final.")
        regra.onNodeWithText("Resgate: R$ 5,00 (PAGO)").assertExists()
    }

    @Test
    fun salvaChavePixERecusaChaveEmBranco() {
        entrar()
        clicar("Perfil")
        esperarTexto("Não cadastrada")
        clicar("Cadastrar chave PIX")
        clicar("Salvar chave PIX")
        esperarTexto("Informe a chave PIX.")

        clicar("E-mail")
        digitar(0, "carlos@exemplo.com")
        clicar("Salvar chave PIX")
        esperarTexto("E-mail: carlos@exemplo.com")
        // Leaving and reopening the profile reloads the key from the server, which proves the save
        // persisted.
        clicar("Voltar")
        clicar("Perfil")
        esperarTexto("E-mail: carlos@exemplo.com")
    }
}
