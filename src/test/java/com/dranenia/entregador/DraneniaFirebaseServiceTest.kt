/*
 * Tests for DraneniaFirebaseService, created directly through Robolectric. They check that a new
 * messaging token reaches the server after the next sign-in, and that an incoming message becomes
 * a notification carrying its data or the default texts.
 */
package com.dranenia.entregador

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DraneniaFirebaseServiceTest : TesteAplicativo() {

    private val servico = Robolectric.buildService(DraneniaFirebaseService::class.java).create().get()

    @Test
    fun tokenNovoEEnviadoAoServidorNoProximoLogin() {
        // After sign-in, the check waits until the server has recorded this token for the phone.
        servico.onNewToken("token-fcm-1")
        entrar()
        esperar { servidor.tokenFcm(telefone) == "token-fcm-1" }
    }

    @Test
    fun mensagemViraNotificacaoComTituloETextoOuOsPadroes() {
        val gerenciador = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificacoes = shadowOf(gerenciador)
        val textos = { n: Notification ->
            listOf(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT))
        }

        servico.onMessageReceived(RemoteMessage.Builder("x").addData("titulo", "Pedido novo").addData("mensagem", "Padaria Sol").build())
        assertEquals(listOf("Pedido novo", "Padaria Sol"), textos(notificacoes.allNotifications.single()))

        // Clearing first lets single() see only the notification from the empty message, which
        // must fall back to the default title and text.
        gerenciador.cancelAll()
        servico.onMessageReceived(RemoteMessage.Builder("x").build())
        assertEquals(listOf("Nova entrega", "Uma nova entrega está disponível."), textos(notificacoes.allNotifications.single()))
    }
}
