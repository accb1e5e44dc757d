/*
 * Talks to the courier API. Every public function sends its request through requisicao, which
 * attaches optional JSON and a bearer token and returns the status code with the parsed body. Each
 * call is wrapped in chamada, which turns any exception into a fixed fallback value. Write
 * operations answer (success, message) pairs, with the message taken from the server's "mensagem"
 * field or the connection error text, while reads map JSON into the app's data classes. Every call
 * blocks its thread, and urlServidor is read on each request, so changing it affects the next
 * call.
 */
package com.dranenia.entregador

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Base URL of the courier server. It points at this machine by default; tests point it at the
 * server they start.
 */
var urlServidor = "http://localhost:8085/api/entregador"

/**
 * This text reaches the user whenever a call throws.
 */
private const val SEM_CONEXAO = "Não foi possível conectar ao servidor."

private class RespostaServidor(val codigo: Int, val corpo: JSONObject) {
    /**
     * Only 2xx counts as success. A 3xx answer is read from inputStream but is still a failure.
     */
    val sucesso get() = codigo in 200..299
    /**
     * An answer without "mensagem" gives an empty message.
     */
    val mensagem: String get() = corpo.optString("mensagem")
}

/**
 * Blocking JSON request; callers run it on Dispatchers.IO. Error answers are read too, so the
 * server's message reaches the user.
 */
private fun requisicao(
    metodo: String,
    caminho: String,
    token: String? = null,
    corpo: JSONObject? = null
): RespostaServidor {
    // caminho is appended as is, so it must begin with "/" and carry any query already encoded.
    val conexao = URL(urlServidor + caminho).openConnection() as HttpURLConnection
    try {
        conexao.requestMethod = metodo
        // A connect timeout of 10 s and a read timeout of 15 s; exceeding either throws, and
        // chamada turns that into the fallback.
        conexao.connectTimeout = 10_000
        conexao.readTimeout = 15_000
        conexao.setRequestProperty("Accept", "application/json")
        // A null token sends no Authorization header.
        if (token != null) conexao.setRequestProperty("Authorization", "Bearer $token")
        if (corpo != null) {
            conexao.doOutput = true
            conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray defaults to UTF-8, which matches the charset declared in the
            // header.
            conexao.outputStream.use { it.write(corpo.toString().toByteArray()) }
        }
        val codigo = conexao.responseCode
        // Bodies of 4xx and 5xx answers come from errorStream, which can be null; the safe calls
        // then leave the text empty.
        val fluxo = if (codigo < 400) conexao.inputStream else conexao.errorStream
        val texto = fluxo?.bufferedReader()?.use { it.readText() }.orEmpty()
        // A blank body becomes an empty object, so opt accessors give their defaults. A body that
        // is not JSON throws, and chamada catches that.
        return RespostaServidor(codigo, if (texto.isBlank()) JSONObject() else JSONObject(texto))
    } finally {
        // disconnect in finally runs after the body is read and also when anything above throws.
        conexao.disconnect()
    }
}

/**
 * Runs a request; a server that can't be reached, or an answer that can't be read, gives falha.
 */
private fun <T> chamada(falha: T, bloco: () -> T): T =
    try {
        bloco()
    } catch (e: Exception) {
        Log.e("DRANENIA_SERVIDOR", "Erro na chamada ao servidor.", e)
        // Because chamada catches every Exception, parsing errors also end here, such as a missing
        // "token" key or an unknown status name.
        falha
    }

private val FALHA_CONEXAO = Pair(false, SEM_CONEXAO)

private fun RespostaServidor.resultado() = Pair(sucesso, mensagem)

/**
 * isNull is true for a missing key as well as for JSON null, so both give null instead of
 * getDouble throwing.
 */
private fun JSONObject.doubleOuNulo(nome: String): Double? =
    if (isNull(nome)) null else getDouble(nome)

/**
 * id and status are required, because getInt and getString throw when they are absent and valueOf
 * throws on a name outside StatusEntrega. Every other field falls back to 0 or "".
 */
private fun JSONObject.paraEntrega() = Entrega(
    id = getInt("id"),
    vendaOnlineId = optInt("vendaOnlineId"),
    estabelecimento = optString("estabelecimento"),
    enderecoLoja = optString("enderecoLoja"),
    latitudeLoja = doubleOuNulo("latitudeLoja"),
    longitudeLoja = doubleOuNulo("longitudeLoja"),
    enderecoCliente = optString("enderecoCliente"),
    distancia = optString("distancia"),
    valor = optString("valor"),
    valorPedido = optString("valorPedido"),
    clienteNome = optString("clienteNome"),
    clienteTelefone = optString("clienteTelefone"),
    status = StatusEntrega.valueOf(getString("status"))
)

fun loginEntregador(telefone: String, senha: String): Pair<Boolean, String> =
    chamada(FALHA_CONEXAO) {
        val resposta = requisicao(
            "POST",
            "/login",
            corpo = JSONObject().put("telefone", telefone).put("senha", senha)
        )
        // On success, second carries the session token rather than a message, so callers must read
        // second according to first.
        if (resposta.sucesso) Pair(true, resposta.corpo.getString("token")) else resposta.resultado()
    }

fun enviarCadastroEntregador(nome: String, telefone: String, senha: String): Pair<Boolean, String> =
    chamada(FALHA_CONEXAO) {
        requisicao(
            "POST",
            "/cadastro",
            corpo = JSONObject().put("nome", nome).put("telefone", telefone).put("senha", senha)
        ).resultado()
    }

fun buscarEntregasEntregador(token: String): ResultadoEntregas =
    chamada(ResultadoEntregas(emptyList(), null, sucesso = false)) {
        val resposta = requisicao("GET", "/entregas", token)
        if (!resposta.sucesso) {
            // An HTTP failure and an exception give the same failed result with no active
            // delivery.
            ResultadoEntregas(emptyList(), null, sucesso = false)
        } else {
            val lista = resposta.corpo.getJSONArray("entregas")
            ResultadoEntregas(
                entregas = (0 until lista.length()).map { lista.getJSONObject(it).paraEntrega() },
                entregaAtiva = resposta.corpo.optJSONObject("entregaAtiva")?.paraEntrega()
            )
        }
    }

fun atualizarStatusEntregaRemoto(
    token: String,
    entregaId: Int,
    status: String,
    codigo: String? = null
): Pair<Boolean, String> =
    chamada(FALHA_CONEXAO) {
        requisicao(
            "POST",
            "/entregas/$entregaId/status",
            token,
            JSONObject().put("status", status).put("codigo", codigo)
        ).resultado()
    }

fun cancelarEntregaRemoto(token: String, entregaId: Int): Pair<Boolean, String> =
    chamada(FALHA_CONEXAO) { requisicao("POST", "/entregas/$entregaId/cancelar", token).resultado() }

fun confirmarEntrega(entrega: Entrega, token: String): Pair<Boolean, String> =
    chamada(FALHA_CONEXAO) { requisicao("POST", "/entregas/${entrega.id}/confirmar", token).resultado() }

/**
 * A failed request gives the no-argument instance, zero deliveries and zero earnings.
 */
fun buscarGanhosEntregador(token: String): GanhosEntregador =
    chamada(GanhosEntregador()) {
        val resposta = requisicao("GET", "/ganhos", token)
        if (resposta.sucesso) {
            GanhosEntregador(
                resposta.corpo.optInt("entregasConcluidas"),
                resposta.corpo.optDouble("ganhos", 0.0)
            )
        } else {
            GanhosEntregador()
        }
    }

fun enviarTokenFcmEntregador(token: String, tokenFcm: String): Boolean =
    chamada(false) { requisicao("POST", "/fcm", token, JSONObject().put("tokenFcm", tokenFcm)).sucesso }

/**
 * Dates go as yyyy-MM-dd text. A failed request gives null.
 */
fun buscarCarteiraEntregador(token: String, dataInicio: String, dataFim: String): ResultadoCarteira? =
    chamada(null) {
        // Encoding the dates keeps the query well formed whatever text they hold.
        val inicio = URLEncoder.encode(dataInicio, "UTF-8")
        val fim = URLEncoder.encode(dataFim, "UTF-8")
        val resposta = requisicao("GET", "/carteira?inicio=$inicio&fim=$fim", token)
        if (!resposta.sucesso) {
            null
        } else {
            // "resumo", "historico" and "resgates" are required, and each item needs its integer
            // id. If any is missing the call throws and gives null.
            val resumo = resposta.corpo.getJSONObject("resumo")
            val historico = resposta.corpo.getJSONArray("historico")
            val resgates = resposta.corpo.getJSONArray("resgates")
            ResultadoCarteira(
                CarteiraResumo(
                    resumo.optDouble("saldoDisponivel", 0.0),
                    resumo.optDouble("totalGanhos", 0.0),
                    resumo.optDouble("totalResgatado", 0.0)
                ),
                (0 until historico.length()).map {
                    val ganho = historico.getJSONObject(it)
                    GanhoHistorico(
                        ganho.getInt("entregaId"),
                        ganho.optString("data"),
                        ganho.optDouble("valor", 0.0),
                        ganho.optString("statusPagamento")
                    )
                },
                (0 until resgates.length()).map {
                    val resgate = resgates.getJSONObject(it)
                    ResgateHistorico(
                        resgate.getInt("id"),
                        resgate.optString("data"),
                        resgate.optDouble("valor", 0.0),
                        resgate.optString("status")
                    )
                }
            )
        }
    }

/**
 * Answers (type, key); both are blank when none is saved or the request fails.
 */
fun buscarPixEntregador(token: String): Pair<String, String> =
    chamada(Pair("", "")) {
        val resposta = requisicao("GET", "/pix", token)
        if (resposta.sucesso) {
            // An answer without "tipo" or "chave" gives "" for that part.
            Pair(resposta.corpo.optString("tipo"), resposta.corpo.optString("chave"))
        } else {
            Pair("", "")
        }
    }

fun salvarPixEntregador(token: String, tipo: String, chave: String): Pair<Boolean, String> =
    chamada(FALHA_CONEXAO) {
        // The result carries the server's message, or SEM_CONEXAO when the call throws.
        requisicao("POST", "/pix", token, JSONObject().put("tipo", tipo).put("chave", chave)).resultado()
    }
