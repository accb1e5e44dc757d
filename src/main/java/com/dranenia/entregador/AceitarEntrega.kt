/*
 * Accepts a delivery for the logged-in courier and updates the shared Compose state with the
 * result. It sends the "ACEITA" status on the IO dispatcher. If that succeeds, the delivery leaves
 * the pending list and id sets and the screen moves to "andamento". If it fails, the courier's
 * deliveries are reloaded, a screen is chosen from the reply, and a toast explains why. The
 * aceitandoEntrega flag is cleared however the call ends.
 */
package com.dranenia.entregador

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun aceitarEntrega(
    entregaAtual: Entrega,
    context: Context,
    tokenEntregador: MutableState<String>,
    entregas: MutableState<List<Entrega>>,
    idsEntregasConhecidas: MutableState<Set<Int>>,
    idsEntregasDestaque: MutableState<Set<Int>>,
    entregaSelecionada: MutableState<Entrega?>,
    tela: MutableState<String>,
    aceitandoEntrega: MutableState<Boolean>
) {
    try {
        val statusAtualizado = withContext(Dispatchers.IO) {
            atualizarStatusEntregaRemoto(
                tokenEntregador.value,
                entregaAtual.id,
                "ACEITA"
            )
        }

        // The pair's first element is the success flag. The second is a server message, shown in
        // the toast below unless it is blank.
        if (statusAtualizado.first) {
            entregas.value = entregas.value.filter { it.id != entregaAtual.id }
            idsEntregasConhecidas.value = idsEntregasConhecidas.value - entregaAtual.id
            idsEntregasDestaque.value = idsEntregasDestaque.value - entregaAtual.id
            // A copy with only the status changed lets the progress screen show the accepted
            // delivery without another fetch.
            entregaSelecionada.value = entregaAtual.copy(status = StatusEntrega.ACEITA)
            tela.value = "andamento"
        } else {
            // Another courier may have taken it: reload the list before telling the user
            val resultadoAtualizado = withContext(Dispatchers.IO) {
                buscarEntregasEntregador(tokenEntregador.value)
            }

            if (resultadoAtualizado.sucesso) {
                entregas.value = resultadoAtualizado.entregas
                // Known ids are rebuilt from the reloaded list. The highlighted set is left as it
                // was.
                idsEntregasConhecidas.value = resultadoAtualizado.entregas.map { it.id }.toSet()
                if (resultadoAtualizado.entregaAtiva != null) {
                    entregaSelecionada.value = resultadoAtualizado.entregaAtiva
                    tela.value = "andamento"
                } else {
                    entregaSelecionada.value = null
                    tela.value = "entregas"
                }
            }

            // The toast appears even when the reload failed, so the user is always told the accept
            // did not go through.
            Toast.makeText(
                context,
                statusAtualizado.second.ifBlank {
                    "Esta entrega já foi aceita por outro entregador."
                },
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        Log.e("DRANENIA_ENTREGADOR", "Erro ao aceitar entrega.", e)
        Toast.makeText(
            context,
            "Não foi possível aceitar a entrega.",
            Toast.LENGTH_LONG
        ).show()
    } finally {
        // The flag is cleared on success, on refusal and after a caught exception alike.
        aceitandoEntrega.value = false
    }
}
