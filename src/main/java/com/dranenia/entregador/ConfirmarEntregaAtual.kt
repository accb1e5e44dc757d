/*
 * Confirms the current delivery on the IO dispatcher, then reloads the courier's deliveries. After
 * the reload it routes tela to "andamento" when the server reports an active delivery, or to
 * "entregas" otherwise. The confirmation message is shown as a Toast whether or not the reload
 * succeeds.
 */
package com.dranenia.entregador

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun confirmarEntregaAtual(
    context: Context,
    entregaAtual: Entrega,
    tokenEntregador: MutableState<String>,
    entregaSelecionada: MutableState<Entrega?>,
    entregas: MutableState<List<Entrega>>,
    idsEntregasConhecidas: MutableState<Set<Int>>,
    tela: MutableState<String>
) {
    val resultadoConfirmacao = withContext(Dispatchers.IO) {
        confirmarEntrega(entregaAtual, tokenEntregador.value)
    }

    // On failure nothing is reloaded, and the selection and screen stay as they were.
    if (resultadoConfirmacao.first.not()) {
        Toast.makeText(
            context,
            resultadoConfirmacao.second,
            Toast.LENGTH_LONG
        ).show()
        return
    }

    entregaSelecionada.value = null

    val resultadoAtualizacao = withContext(Dispatchers.IO) {
        buscarEntregasEntregador(tokenEntregador.value)
    }

    // If the reload fails, entregas and the known IDs keep their old values, the selection stays
    // null and tela is not changed.
    if (resultadoAtualizacao.sucesso) {
        entregas.value = resultadoAtualizacao.entregas
        idsEntregasConhecidas.value = resultadoAtualizacao.entregas.map { it.id }.toSet()

        if (resultadoAtualizacao.entregaAtiva != null) {
            entregaSelecionada.value = resultadoAtualizacao.entregaAtiva
            tela.value = "andamento"
        } else {
            entregaSelecionada.value = null
            tela.value = "entregas"
        }
    }

    Toast.makeText(
        context,
        resultadoConfirmacao.second,
        Toast.LENGTH_LONG
    ).show()
}
