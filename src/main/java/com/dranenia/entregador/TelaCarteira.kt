/*
 * Runs the wallet screen over a date range. dataInicio and dataFim hold yyyy-MM-dd strings,
 * escolherData edits them through the platform date picker, and recarregar fetches the wallet for
 * whatever range they hold when it runs. TelaCarteira creates that state, builds the date and
 * button rows through helpers that receive the same MutableState objects, and triggers one load on
 * entry. It then draws one of three states: loading, failure, or the summary with two histories.
 * carregando starts true, so the first frame already shows loading before the fetch begins.
 */
package com.dranenia.entregador

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens a date picker at the date in atual and hands back the chosen date written in formato.
 */
internal fun escolherData(
    formato: SimpleDateFormat,
    contexto: Context,
    atual: String,
    aoEscolher: (String) -> Unit
) {
    val calendario = Calendar.getInstance()
    // The picker opens on the date parsed from atual, so atual must be written in formato.
    formato.parse(atual)?.let { calendario.time = it }
    DatePickerDialog(
        contexto,
        { _, ano, mes, dia ->
            calendario.set(ano, mes, dia)
            aoEscolher(formato.format(calendario.time))
        },
        calendario.get(Calendar.YEAR),
        calendario.get(Calendar.MONTH),
        calendario.get(Calendar.DAY_OF_MONTH)
    ).show()
}

/**
 * Fetches the wallet for the range in dataInicio and dataFim; carregando is set while it runs,
 * and a failed fetch leaves carteira null.
 */
internal fun recarregar(
    scope: CoroutineScope,
    carregando: MutableState<Boolean>,
    token: String,
    dataInicio: MutableState<String>,
    dataFim: MutableState<String>,
    carteira: MutableState<ResultadoCarteira?>
) {
    // buscarCarteiraEntregador catches its own errors and returns null, so carregando always goes
    // back to false.
    scope.launch {
        carregando.value = true
        carteira.value = withContext(Dispatchers.IO) {
            // The dates are read when the coroutine runs, so edits made before a reload are
            // included.
            buscarCarteiraEntregador(token, dataInicio.value, dataFim.value)
        }
        carregando.value = false
    }
}

/**
 * Wallet: the range runs from the first day of the month to today at first and is loaded once on
 * entry; Filtrar reloads it.
 */
@Composable
internal fun TelaCarteira(tokenEntregador: MutableState<String>, onVoltar: () -> Unit) {
    val contexto = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val token = tokenEntregador.value
    // Locale.US keeps the digits ASCII on any device. The formatter is remembered, so the date
    // strings and the picker share one instance.
    val formato = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    val dataInicio = remember {
        // On the 17th of a month this gives the 1st of that month, and dataFim gives the 17th.
        mutableStateOf(formato.format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.time))
    }
    val dataFim = remember { mutableStateOf(formato.format(Date())) }
    val carregando = remember { mutableStateOf(true) }
    val carteira = remember { mutableStateOf<ResultadoCarteira?>(null) }
    val datas = remember(formato, contexto) { TelaCarteiraDatas(formato, contexto, dataInicio, dataFim) }
    // Keyed on token among others, so a token change rebuilds the button helper with the new
    // token.
    val botao = remember(scope, token, contexto) {
        TelaCarteiraBotao(scope, token, contexto, dataInicio, dataFim, carregando, carteira)
    }

    // Runs once each time the screen enters composition; after that only the button reloads.
    LaunchedEffect(Unit) { recarregar(scope, carregando, token, dataInicio, dataFim, carteira) }

    val resultado = carteira.value
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            TextButton(onClick = onVoltar) { Text("Voltar") }
            Text("Carteira", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
        }
        item { datas(this) }
        item { botao(this) }
        when {
            // carregando is checked first, so the previous result is hidden while a reload runs.
            carregando.value -> item { Text("Carregando...", color = Cinza) }
            resultado == null -> item { Text("Não foi possível carregar a carteira.", color = Cinza) }
            else -> {
                item {
                    Card(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                        Column(Modifier.padding(18.dp)) {
                            Text("Saldo disponível", color = Cinza, fontSize = 12.sp)
                            Text(formatarMoeda(resultado.resumo.saldoDisponivel), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            LinhaInformacao(titulo = "Ganhos", valor = formatarMoeda(resultado.resumo.totalGanhos))
                            LinhaInformacao(titulo = "Resgatado", valor = formatarMoeda(resultado.resumo.totalResgatado))
                        }
                    }
                    Text("Ganhos no período", fontWeight = FontWeight.Bold)
                    if (resultado.historico.isEmpty()) Text("Nenhum ganho no período.", color = Cinza)
                }
                // The prefixes keep ganho and resgate keys apart in the same list. Keys must still
                // be unique within each list, so each entregaId appears once in historico.
                items(resultado.historico, key = { "ganho${it.entregaId}" }) {
                    LinhaInformacao(
                        titulo = it.data,
                        valor = "Entrega #${it.entregaId}: ${formatarMoeda(it.valor)} (${it.statusPagamento})"
                    )
                }
                item {
                    Spacer(Modifier.height(12.dp))
                    Text("Resgates no período", fontWeight = FontWeight.Bold)
                    if (resultado.resgates.isEmpty()) Text("Nenhum resgate no período.", color = Cinza)
                }
                // Keys come from the resgate id, so ids must be unique within resgates.
                items(resultado.resgates, key = { "resgate${it.id}" }) {
                    LinhaInformacao(titulo = it.data, valor = "Resgate: ${formatarMoeda(it.valor)} (${it.status})")
                }
            }
        }
    }
}
