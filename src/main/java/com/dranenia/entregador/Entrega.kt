/*
 * Delivery record combining store, customer and order fields; store coordinates are nullable,
 * while distance and money values are Strings.
 */
package com.dranenia.entregador

data class Entrega(
    val id: Int,
    val vendaOnlineId: Int,
    val estabelecimento: String,
    val enderecoLoja: String,
    val latitudeLoja: Double?,
    val longitudeLoja: Double?,
    val enderecoCliente: String,
    val distancia: String,
    val valor: String,
    val valorPedido: String,
    val clienteNome: String,
    val clienteTelefone: String,
    val status: StatusEntrega
)
