/*
 * Fetches the courier's earnings summary by passing the current token value to
 * buscarGanhosEntregador.
 */
package com.dranenia.entregador

import androidx.compose.runtime.MutableState

suspend fun buscarResumoGanhos(
    tokenEntregador: MutableState<String>
): GanhosEntregador =
    buscarGanhosEntregador(
        tokenEntregador.value
    )
