/*
 * Data holder for three Double totals, each defaulting to 0.0.
 */
package com.dranenia.entregador

data class CarteiraResumo(
    val saldoDisponivel: Double = 0.0,
    val totalGanhos: Double = 0.0,
    val totalResgatado: Double = 0.0
)
