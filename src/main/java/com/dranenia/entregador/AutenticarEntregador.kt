/*
 * Logs a courier in through loginEntregadorRemoto on the IO dispatcher. A failed login only shows
 * a Toast and changes no state. On success it saves the token and phone in Compose state and
 * SharedPreferences, sends any stored FCM token, clears the delivery ID sets and switches tela to
 * "home".
 */
package com.dranenia.entregador

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun autenticarEntregador(
    context: Context,
    telefone: String,
    prefsEntregador: SharedPreferences,
    senha: String,
    tokenEntregador: MutableState<String>,
    telefoneEntregador: MutableState<String>,
    monitorEntregasInicializado: MutableState<Boolean>,
    idsEntregasConhecidas: MutableState<Set<Int>>,
    idsEntregasDestaque: MutableState<Set<Int>>,
    tela: MutableState<String>
) {
    val resultado = withContext(Dispatchers.IO) {
        loginEntregadorRemoto(telefone, senha)
    }

    // The second element carries the server message on failure and the token on success; a blank
    // message falls back to the default text.
    if (resultado.first.not()) {
        Toast.makeText(
            context,
            resultado.second.ifBlank { "Telefone ou senha inválidos." },
            Toast.LENGTH_LONG
        ).show()
        return
    }

    val token = resultado.second

    tokenEntregador.value = token
    telefoneEntregador.value = telefone

    prefsEntregador.edit()
        .putString("token", token)
        .putString("telefone", telefone)
        .apply()

    val tokenFcm = prefsEntregador.getString("fcm_token", "") ?: ""

    if (tokenFcm.isNotBlank()) {
        // This runs after tokenEntregador is set above, because enviarTokenFcm is given that state
        // rather than the local token; a missing or blank stored FCM token skips the call.
        withContext(Dispatchers.IO) {
            enviarTokenFcm(tokenFcm, tokenEntregador)
        }
    }

    monitorEntregasInicializado.value = false
    idsEntregasConhecidas.value = emptySet()
    idsEntregasDestaque.value = emptySet()

    tela.value = "home"
}
