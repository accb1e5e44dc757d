/*
 * Pushes a delivery's next status to the server on the IO dispatcher, and applies it to the
 * selected delivery only after the remote call reports success.
 */
package com.dranenia.entregador

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun atualizarStatusEntrega(entregaAtual: Entrega, proximoStatus: StatusEntrega, context: Context, tokenEntregador: MutableState<String>, entregaSelecionada: MutableState<Entrega?>) {
    val resultado = withContext(Dispatchers.IO) { atualizarStatusEntregaRemoto(tokenEntregador.value, entregaAtual.id, proximoStatus.name) }
    // The Pair's first value is the success flag, and the second carries the message shown on
    // failure.
    if (resultado.first) entregaSelecionada.value = entregaAtual.copy(status = proximoStatus)
    else Toast.makeText(context, resultado.second, Toast.LENGTH_LONG).show()
}
