/*
 * Delegates courier login to loginEntregador, returning its success flag and a token or message.
 */
package com.dranenia.entregador

suspend fun loginEntregadorRemoto(telefone: String, senha: String): Pair<Boolean, String> {
    return loginEntregador(telefone, senha)
}
