/*
 * Groups the wallet summary, earnings history and withdrawals, each defaulting to an empty value.
 */
package com.dranenia.entregador

data class ResultadoCarteira(
    val resumo: CarteiraResumo = CarteiraResumo(),
    val historico: List<GanhoHistorico> = emptyList(),
    val resgates: List<ResgateHistorico> = emptyList()
)
