/*
 * Passes courier sign-up data to enviarCadastroEntregador, returning its success flag and message.
 */
package com.dranenia.entregador

suspend fun cadastrarEntregadorResultado(nome: String, telefone: String, senha: String): Pair<Boolean, String> {
    return enviarCadastroEntregador(nome, telefone, senha)
}
