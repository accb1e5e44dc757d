/*
 * Stand-in for the Dranenia courier backend, which can't be had here: a small HTTP server on the
 * JDK's com.sun.net.httpserver with its data in memory, started by the tests on a free port. It
 * answers the calls of ServidorEntregador.kt with the backend's rules; the stores' side (a new
 * delivery) and the payments' side (a withdrawal) are Kotlin calls.
 */
package com.dranenia.entregador.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ServidorEntregadorStub(porta: Int = 0) : AutoCloseable {

    private class Entregador(val nome: String, val senha: String) {
        var pixTipo = ""
        var pixChave = ""
        var tokenFcm = ""
    }

    private class EntregaStub(
        val id: Int,
        val estabelecimento: String,
        val enderecoLoja: String,
        val latitudeLoja: Double?,
        val longitudeLoja: Double?,
        val enderecoCliente: String,
        val distanciaKm: Double,
        val valor: Double,
        val valorPedido: Double,
        val clienteNome: String,
        val clienteTelefone: String,
        val codigo: String
    ) {
        var status = "DISPONIVEL"
        var entregador: String? = null
        var concluidaEm: LocalDate? = null
    }

    private class Resgate(val id: Int, val telefone: String, val data: LocalDate, val valor: Double)

    private class Resposta(val codigo: Int, val corpo: JSONObject)

    private val etapas = listOf(
        "DISPONIVEL", "ACEITA", "A_CAMINHO_DA_LOJA", "PEDIDO_RETIRADO", "A_CAMINHO_DO_CLIENTE", "CONCLUIDA"
    )
    private val entregadores = mutableMapOf<String, Entregador>()
    private val sessoes = mutableMapOf<String, String>()
    private val entregas = mutableListOf<EntregaStub>()
    private val resgates = mutableListOf<Resgate>()
    private val servidor = HttpServer.create(InetSocketAddress("localhost", porta), 0)

    /** Base URL for urlServidor. */
    val url: String get() = "http://localhost:${servidor.address.port}/api/entregador"

    init {
        servidor.createContext("/api/entregador") { troca ->
            val resposta = try {
                synchronized(this) { atender(troca) }
            } catch (e: Exception) {
                erro(400, "Requisição inválida.")
            }
            val bytes = resposta.corpo.toString().toByteArray()
            troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            troca.sendResponseHeaders(resposta.codigo, bytes.size.toLong())
            troca.responseBody.use { it.write(bytes) }
        }
        servidor.start()
    }

    override fun close() = servidor.stop(0)

    /** The stores' side: offers a new delivery and answers its id. */
    @Synchronized
    fun adicionarEntrega(
        estabelecimento: String,
        enderecoLoja: String,
        enderecoCliente: String,
        valor: Double,
        codigo: String,
        latitudeLoja: Double? = null,
        longitudeLoja: Double? = null,
        distanciaKm: Double = 3.0,
        valorPedido: Double = 50.0,
        clienteNome: String = "Cliente",
        clienteTelefone: String = ""
    ): Int {
        val id = (entregas.maxOfOrNull { it.id } ?: 0) + 1
        entregas += EntregaStub(
            id, estabelecimento, enderecoLoja, latitudeLoja, longitudeLoja, enderecoCliente,
            distanciaKm, valor, valorPedido, clienteNome, clienteTelefone, codigo
        )
        return id
    }

    /** The payments' side: pays a withdrawal out of a courier's balance. */
    @Synchronized
    fun registrarResgate(telefone: String, valor: Double, data: LocalDate = LocalDate.now()) {
        resgates += Resgate(resgates.size + 1, telefone, data, valor)
    }

    @Synchronized
    fun tokenFcm(telefone: String): String? = entregadores[telefone]?.tokenFcm

    private fun erro(codigo: Int, mensagem: String) = Resposta(codigo, JSONObject().put("mensagem", mensagem))

    private fun ok(mensagem: String) = Resposta(200, JSONObject().put("mensagem", mensagem))

    private fun atender(troca: HttpExchange): Resposta {
        val caminho = troca.requestURI.path.removePrefix("/api/entregador")
        val metodo = troca.requestMethod
        val texto = troca.requestBody.bufferedReader().use { it.readText() }
        val corpo = if (texto.isBlank()) JSONObject() else JSONObject(texto)

        if (metodo == "POST" && caminho == "/cadastro") return cadastrar(corpo)
        if (metodo == "POST" && caminho == "/login") return entrar(corpo)

        val telefone = sessoes[troca.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return erro(401, "Sessão expirada. Entre novamente.")
        val entregador = entregadores.getValue(telefone)
        val partes = caminho.split("/").filter { it.isNotEmpty() }

        return when {
            metodo == "GET" && caminho == "/entregas" -> listarEntregas(telefone)
            metodo == "GET" && caminho == "/ganhos" -> ganhosHoje(telefone)
            metodo == "GET" && caminho == "/carteira" -> carteira(telefone, parametros(troca.requestURI.rawQuery))
            metodo == "GET" && caminho == "/pix" ->
                Resposta(200, JSONObject().put("tipo", entregador.pixTipo).put("chave", entregador.pixChave))
            metodo == "POST" && caminho == "/pix" -> {
                val chave = corpo.optString("chave").trim()
                if (chave.isEmpty()) return erro(400, "Informe a chave PIX.")
                entregador.pixTipo = corpo.optString("tipo")
                entregador.pixChave = chave
                ok("Chave PIX salva.")
            }
            metodo == "POST" && caminho == "/fcm" -> {
                entregador.tokenFcm = corpo.getString("tokenFcm")
                ok("Token registrado.")
            }
            metodo == "POST" && partes.size == 3 && partes[0] == "entregas" -> {
                val entrega = entregas.firstOrNull { it.id == partes[1].toIntOrNull() }
                    ?: return erro(404, "Entrega não encontrada.")
                when (partes[2]) {
                    "status" -> mudarStatus(entrega, telefone, corpo.getString("status"), corpo.optString("codigo"))
                    "cancelar" -> cancelar(entrega, telefone)
                    "confirmar" -> confirmar(entrega, telefone)
                    else -> erro(404, "Caminho desconhecido.")
                }
            }
            else -> erro(404, "Caminho desconhecido.")
        }
    }

    private fun cadastrar(corpo: JSONObject): Resposta {
        val nome = corpo.optString("nome").trim()
        val telefone = corpo.optString("telefone").trim()
        val senha = corpo.optString("senha")
        if (nome.isEmpty() || telefone.isEmpty() || senha.isEmpty()) {
            return erro(400, "Preencha nome, telefone e senha.")
        }
        if (telefone in entregadores) return erro(409, "Telefone já cadastrado.")
        entregadores[telefone] = Entregador(nome, senha)
        return Resposta(201, JSONObject().put("mensagem", "Cadastro realizado com sucesso."))
    }

    private fun entrar(corpo: JSONObject): Resposta {
        val entregador = entregadores[corpo.optString("telefone")]
            ?: return erro(401, "Telefone não cadastrado.")
        if (entregador.senha != corpo.optString("senha")) return erro(401, "Senha incorreta.")
        val token = UUID.randomUUID().toString()
        sessoes[token] = corpo.getString("telefone")
        return Resposta(200, JSONObject().put("token", token))
    }

    private fun texto(valor: Double, sufixo: String = "") =
        String.format(Locale("pt", "BR"), "%.2f", valor) + sufixo

    private fun json(entrega: EntregaStub) = JSONObject()
        .put("id", entrega.id)
        .put("vendaOnlineId", 1000 + entrega.id)
        .put("estabelecimento", entrega.estabelecimento)
        .put("enderecoLoja", entrega.enderecoLoja)
        .put("latitudeLoja", entrega.latitudeLoja ?: JSONObject.NULL)
        .put("longitudeLoja", entrega.longitudeLoja ?: JSONObject.NULL)
        .put("enderecoCliente", entrega.enderecoCliente)
        .put("distancia", String.format(Locale("pt", "BR"), "%.1f km", entrega.distanciaKm))
        .put("valor", "R$ " + texto(entrega.valor))
        .put("valorPedido", "R$ " + texto(entrega.valorPedido))
        .put("clienteNome", entrega.clienteNome)
        .put("clienteTelefone", entrega.clienteTelefone)
        .put("status", entrega.status)

    private fun listarEntregas(telefone: String): Resposta {
        val disponiveis = JSONArray()
        entregas.filter { it.status == "DISPONIVEL" }.forEach { disponiveis.put(json(it)) }
        val ativa = entregas.firstOrNull { it.entregador == telefone && it.status != "CONCLUIDA" }
        return Resposta(
            200,
            JSONObject().put("entregas", disponiveis).put("entregaAtiva", ativa?.let { json(it) } ?: JSONObject.NULL)
        )
    }

    /** Accepting takes a delivery on offer; every later step is the next one, by its courier. */
    private fun mudarStatus(entrega: EntregaStub, telefone: String, status: String, codigo: String): Resposta {
        if (status == "ACEITA") {
            if (entrega.status != "DISPONIVEL") return erro(409, "Esta entrega já foi aceita por outro entregador.")
            entrega.status = status
            entrega.entregador = telefone
            return ok("Entrega aceita.")
        }
        if (entrega.entregador != telefone) return erro(403, "Esta entrega não é sua.")
        if (etapas.indexOf(status) != etapas.indexOf(entrega.status) + 1) {
            return erro(409, "A entrega não pode passar de ${entrega.status} para $status.")
        }
        if (status == "CONCLUIDA") {
            if (codigo != entrega.codigo) return erro(400, "Código de entrega inválido.")
            entrega.concluidaEm = LocalDate.now()
        }
        entrega.status = status
        return ok("Status atualizado.")
    }

    private fun cancelar(entrega: EntregaStub, telefone: String): Resposta {
        if (entrega.entregador != telefone || entrega.status == "CONCLUIDA") {
            return erro(409, "Esta entrega não pode ser cancelada.")
        }
        entrega.status = "DISPONIVEL"
        entrega.entregador = null
        return ok("Entrega cancelada.")
    }

    private fun confirmar(entrega: EntregaStub, telefone: String): Resposta {
        if (entrega.entregador != telefone || entrega.status != "CONCLUIDA") {
            return erro(409, "Só uma entrega concluída por você pode ser confirmada.")
        }
        return ok("Entrega confirmada.")
    }

    private fun concluidas(telefone: String) =
        entregas.filter { it.entregador == telefone && it.status == "CONCLUIDA" }

    private fun ganhosHoje(telefone: String): Resposta {
        val hoje = concluidas(telefone).filter { it.concluidaEm == LocalDate.now() }
        return Resposta(
            200,
            JSONObject().put("entregasConcluidas", hoje.size).put("ganhos", hoje.sumOf { it.valor })
        )
    }

    private fun parametros(consulta: String?): Map<String, String> =
        consulta.orEmpty().split("&").filter { "=" in it }.associate {
            val (nome, valor) = it.split("=", limit = 2)
            nome to URLDecoder.decode(valor, "UTF-8")
        }

    /** Earnings and withdrawals in the range; the balance counts all of them. */
    private fun carteira(telefone: String, parametros: Map<String, String>): Resposta {
        val inicio = LocalDate.parse(parametros["inicio"])
        val fim = LocalDate.parse(parametros["fim"])
        val ganhos = concluidas(telefone)
        val pagos = resgates.filter { it.telefone == telefone }
        val ganhosPeriodo = ganhos.filter { it.concluidaEm!! in inicio..fim }
        val resgatesPeriodo = pagos.filter { it.data in inicio..fim }
        val historico = JSONArray()
        ganhosPeriodo.forEach {
            historico.put(
                JSONObject().put("entregaId", it.id).put("data", it.concluidaEm.toString())
                    .put("valor", it.valor).put("statusPagamento", "CREDITADO")
            )
        }
        val listaResgates = JSONArray()
        resgatesPeriodo.forEach {
            listaResgates.put(
                JSONObject().put("id", it.id).put("data", it.data.toString())
                    .put("valor", it.valor).put("status", "PAGO")
            )
        }
        val resumo = JSONObject()
            .put("saldoDisponivel", ganhos.sumOf { it.valor } - pagos.sumOf { it.valor })
            .put("totalGanhos", ganhosPeriodo.sumOf { it.valor })
            .put("totalResgatado", resgatesPeriodo.sumOf { it.valor })
        return Resposta(200, JSONObject().put("resumo", resumo).put("historico", historico).put("resgates", listaResgates))
    }
}
