/*
 * Fetches the courier's deliveries by passing the current token value to buscarEntregasEntregador.
 */
package com.dranenia.entregador

import androidx.compose.runtime.MutableState

suspend fun buscarEntregas(
    tokenEntregador: MutableState<String>
): ResultadoEntregas =
    buscarEntregasEntregador(
        tokenEntregador.value
    )
