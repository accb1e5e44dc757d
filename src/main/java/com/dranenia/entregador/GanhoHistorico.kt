/*
 * One earnings entry: Double amount, with date and payment status as Strings.
 */
package com.dranenia.entregador

data class GanhoHistorico(
    val entregaId: Int,
    val data: String,
    val valor: Double,
    val statusPagamento: String
)
