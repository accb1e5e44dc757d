/*
 * Fetches the courier's deliveries using the token currently held in tokenEntregador.
 */
package com.dranenia.entregador

import androidx.compose.runtime.MutableState

suspend fun buscarEntregasServidor(tokenEntregador: MutableState<String>): ResultadoEntregas {
    return buscarEntregasEntregador(tokenEntregador.value)
}
