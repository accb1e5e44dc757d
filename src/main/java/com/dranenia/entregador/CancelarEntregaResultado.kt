/*
 * Cancels a delivery remotely using the courier's current token, and returns the success flag and
 * message unchanged.
 */
package com.dranenia.entregador

import androidx.compose.runtime.MutableState

suspend fun cancelarEntregaResultado(
    entregaAtual: Entrega,
    tokenEntregador: MutableState<String>
): Pair<Boolean, String> =
    cancelarEntregaRemoto(tokenEntregador.value, entregaAtual.id)
