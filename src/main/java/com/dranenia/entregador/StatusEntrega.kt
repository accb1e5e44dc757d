/*
 * Enumerates the delivery states, declared from DISPONIVEL through CONCLUIDA, and their ordinals
 * follow this order.
 */
package com.dranenia.entregador

enum class StatusEntrega {
    DISPONIVEL,
    ACEITA,
    A_CAMINHO_DA_LOJA,
    PEDIDO_RETIRADO,
    A_CAMINHO_DO_CLIENTE,
    CONCLUIDA
}
