/*
 * Holds one withdrawal entry: its id, date text, amount and status text.
 */
package com.dranenia.entregador

data class ResgateHistorico(
    val id: Int,
    val data: String,
    val valor: Double,
    val status: String
)
