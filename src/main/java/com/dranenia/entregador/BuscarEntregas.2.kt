package com.dranenia.entregador

import androidx.compose.runtime.MutableState

/**
 * Reads the token at call time and runs on the caller's dispatcher.
 */
suspend fun buscarEntregas(tokenEntregador: MutableState<String>): ResultadoEntregas = buscarEntregasEntregador(tokenEntregador.value)
