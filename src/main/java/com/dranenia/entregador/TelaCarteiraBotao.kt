/*
 * Renders the full-width filter button of the wallet screen, which checks the caller-supplied date
 * range before reloading. The constructor holds the MutableState objects. When clicked, invoke
 * reads both dates and either passes every state on to recarregar or shows a long Toast, so the
 * button itself writes no state.
 */
package com.dranenia.entregador

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

internal class TelaCarteiraBotao(
    private val scope: CoroutineScope,
    private val token: String,
    private val contexto: Context,
    private val dataInicio: MutableState<String>,
    private val dataFim: MutableState<String>,
    private val carregando: MutableState<Boolean>,
    private val carteira: MutableState<ResultadoCarteira?>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        // The lambda is remembered only while scope, token and contexto stay the same. It reads
        // the dates through .value at click time, so later date edits still reach it without
        // rebuilding it.
        val filtrar: () -> Unit = remember(scope, token, contexto) {
            {
                // As datas são comparadas como texto
                if (dataInicio.value.compareTo(
                        dataFim.value
                    ) <= 0
                ) {
                    // Equal start and end texts count as a valid range, because the check accepts
                    // a compareTo result of zero.
                    recarregar(
                        scope, carregando, token, dataInicio, dataFim, carteira
                    )
                } else {
                    Toast.makeText(
                        contexto,
                        "A data inicial não pode ser maior que a final.", Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        Button(
            filtrar,
            Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = VerdeDranenia
            )
        ) {
            Text("Filtrar")
        }
    }
}
