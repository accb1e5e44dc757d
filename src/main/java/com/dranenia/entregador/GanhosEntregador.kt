/*
 * Data holder for a completed-delivery count and an earnings total, both defaulting to zero.
 */
package com.dranenia.entregador

data class GanhosEntregador(
    val entregasConcluidas: Int = 0,
    val ganhos: Double = 0.0
)
