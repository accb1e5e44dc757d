/*
 * Renders a row of two outlined buttons that show and edit the start and end dates of the wallet
 * filter. Each button opens escolherData with formato, contexto and the current text. Its callback
 * writes the picked text back into the matching MutableState. The labels read .value during
 * composition, so they recompose with the new date.
 */
package com.dranenia.entregador

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat

internal class TelaCarteiraDatas(
    private val formato: SimpleDateFormat,
    private val contexto: Context,
    private val dataInicio: MutableState<String>,
    private val dataFim: MutableState<String>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(8.dp)
        ) {
            // Remembered per formato and contexto; dataInicio.value is read inside the lambda, so
            // each click seeds the picker with the text current at that moment.
            val escolherInicio: () -> Unit = remember(formato, contexto) {
                {
                    escolherData(
                        formato,
                        contexto,
                        dataInicio.value
                    ) { data ->
                        dataInicio.value = data
                    }
                }
            }
            // Both buttons use weight(1f), so they split the row into equal halves after the 8 dp
            // gap.
            OutlinedButton(
                escolherInicio,
                Modifier.weight(1f)
            ) {
                Text("Início: ${dataInicio.value}")
            }
            val escolherFim: () -> Unit = remember(formato, contexto) {
                {
                    escolherData(formato, contexto, dataFim.value) {
                        dataFim.value = it
                    }
                }
            }
            OutlinedButton(
                escolherFim,
                Modifier.weight(1f)
            ) {
                Text("Fim: ${dataFim.value}")
            }
        }
    }
}
