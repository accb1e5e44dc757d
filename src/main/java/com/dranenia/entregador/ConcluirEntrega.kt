/*
 * Completes a delivery by sending the CONCLUIDA status along with a confirmation code, then
 * refreshes today's earnings and count from the server and switches to the completion screen. Each
 * remote call runs on the IO dispatcher.
 */
package com.dranenia.entregador

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun concluirEntrega(entregaAtual: Entrega, context: Context, codigo: String, tokenEntregador: MutableState<String>, entregaSelecionada: MutableState<Entrega?>, entregasConcluidasHoje: MutableState<Int>, ganhosHoje: MutableState<Double>, tela: MutableState<String>) {
    val resultado = withContext(Dispatchers.IO) { atualizarStatusEntregaRemoto(tokenEntregador.value, entregaAtual.id, StatusEntrega.CONCLUIDA.name, codigo) }
    // On failure, no local state changes and the earnings summary is never fetched.
    if (!resultado.first) { Toast.makeText(context, resultado.second, Toast.LENGTH_LONG).show(); return }
    entregaSelecionada.value = entregaAtual.copy(status = StatusEntrega.CONCLUIDA)
    val resumo = withContext(Dispatchers.IO) { buscarGanhosEntregador(tokenEntregador.value) }
    entregasConcluidasHoje.value = resumo.entregasConcluidas
    ganhosHoje.value = resumo.ganhos
    tela.value = "concluida"
}
