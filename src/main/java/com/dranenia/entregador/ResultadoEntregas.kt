/*
 * Carries the delivery list, the active delivery if there is one, and a success flag.
 */
package com.dranenia.entregador

data class ResultadoEntregas(
    val entregas: List<Entrega>,
    val entregaAtiva: Entrega?,
    val sucesso: Boolean = true
)
