/*
 * Three Compose screens carry a delivery from offer to completion. The list polls the server,
 * picks out newly offered deliveries and lets the courier accept one. The in-progress screen steps
 * the delivery through its statuses and takes the customer's code. The completed screen shows the
 * day's totals and confirms. All state arrives as MutableState holders owned by the caller, and a
 * screen change is made by writing tela ("entregas", "andamento", "concluida") or
 * entregaSelecionada. Network work runs either on Dispatchers.IO inside the screen or in suspend
 * helpers launched from a scope bound to Dispatchers.Main.
 */
package com.dranenia.entregador

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How often the list of deliveries on offer is fetched while it is shown. */
private const val INTERVALO_ATUALIZACAO_MS = 5_000L

/**
 * Deliveries on offer, fetched while the screen shows. The first answer after sign-in only learns
 * the ids; ids that appear later are highlighted, sorted first and announced with a sound.
 */
@Composable
internal fun TelaEntregas(
    tokenEntregador: MutableState<String>,
    entregas: MutableState<List<Entrega>>,
    monitorEntregasInicializado: MutableState<Boolean>,
    idsEntregasConhecidas: MutableState<Set<Int>>,
    idsEntregasDestaque: MutableState<Set<Int>>,
    entregaSelecionada: MutableState<Entrega?>,
    tela: MutableState<String>,
    aceitandoEntrega: MutableState<Boolean>,
    onVoltar: () -> Unit
) {
    val context = LocalContext.current
    // The scope is tied to this composable, so coroutines started from the accept buttons are
    // cancelled when the screen leaves the composition. The lambda makes those coroutines start on
    // the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // The player is created once per entry to the screen and released by the effect below when the
    // screen leaves, so the sound does not outlive it.
    val aviso = remember { AvisoNovaEntrega(context) }
    DisposableEffect(aviso) { onDispose { aviso.liberar() } }

    // The loop polls for as long as the screen is composed, and leaving cancels it at the delay or
    // the IO call. A failed answer changes nothing and is retried after the interval.
    LaunchedEffect(Unit) {
        while (true) {
            val resultado = withContext(Dispatchers.IO) { buscarEntregas(tokenEntregador) }
            if (resultado.sucesso) {
                val ids = resultado.entregas.map { it.id }.toSet()
                // Worked case: known ids {1, 2} and an answer with {2, 3} give novas = {3}, which
                // is added to the highlights and announced, and the known set then becomes {2, 3}.
                // On the first successful answer the ids are only recorded, so nothing already on
                // offer is highlighted. The flag is held by the caller, so its lifetime is the
                // caller's, not this screen's.
                if (monitorEntregasInicializado.value) {
                    val novas = ids - idsEntregasConhecidas.value
                    if (novas.isNotEmpty()) {
                        // Highlights only accumulate here, so an id that leaves the list keeps its
                        // highlight. An id that leaves and later returns counts as new again,
                        // because the known set is replaced on each answer.
                        idsEntregasDestaque.value = idsEntregasDestaque.value + novas
                        aviso.falarNovaEntrega()
                    }
                } else {
                    monitorEntregasInicializado.value = true
                }
                // The known set is replaced, not merged, so it always mirrors the last successful
                // answer.
                idsEntregasConhecidas.value = ids
                entregas.value = resultado.entregas
                // An active delivery reported by the server takes over: it becomes the selected
                // delivery and the in-progress screen opens. The tests rely on this when a
                // delivery is already accepted on the server.
                if (resultado.entregaAtiva != null) {
                    entregaSelecionada.value = resultado.entregaAtiva
                    tela.value = "andamento"
                }
            }
            delay(INTERVALO_ATUALIZACAO_MS)
        }
    }

    // The order is recomputed on every recomposition, so a new answer or a new highlight reorders
    // the cards at once. The comparators receive the highlight state holder itself, not a copy of
    // its value.
    val ordenadas = entregas.value.sortedWith(
        ComparadorPorIdDecrescente(ComparadorEntregasDestaque(idsEntregasDestaque))
    )
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // A single header item holds the back button, title and empty message, so they scroll
        // together with the cards.
        item {
            TextButton(onClick = onVoltar) { Text("Voltar") }
            Text("Entregas disponíveis", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            if (ordenadas.isEmpty()) Text("Nenhuma entrega disponível no momento.", color = Cinza)
        }
        // Cards are keyed by id, so each card keeps its identity when a new delivery is inserted
        // above it.
        items(ordenadas, key = { it.id }) { entrega ->
            val destaque = entrega.id in idsEntregasDestaque.value
            Card(
                Modifier.fillMaxWidth().padding(bottom = 12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (destaque) VerdeDestaque else Color(0xFFF3F4F6)
                )
            ) {
                Column(Modifier.padding(16.dp)) {
                    if (destaque) {
                        Text("NOVA ENTREGA", color = VerdeDranenia, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(entrega.estabelecimento, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    LinhaInformacao(titulo = "Retirada", valor = entrega.enderecoLoja)
                    LinhaInformacao(titulo = "Cliente", valor = entrega.enderecoCliente)
                    LinhaInformacao(titulo = "Distância", valor = entrega.distancia)
                    LinhaInformacao(titulo = "Valor", valor = entrega.valor)
                    Spacer(Modifier.height(10.dp))
                    // aceitandoEntrega is shared by every card, so setting it before the launch
                    // disables all accept buttons at once and shows ACEITANDO..., and a second tap
                    // cannot start a parallel accept. aceitarEntrega receives the flag together
                    // with the lists and screen state it may change.
                    Button(
                        onClick = {
                            aceitandoEntrega.value = true
                            scope.launch {
                                aceitarEntrega(
                                    entrega, context, tokenEntregador, entregas, idsEntregasConhecidas,
                                    idsEntregasDestaque, entregaSelecionada, tela, aceitandoEntrega
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !aceitandoEntrega.value,
                        colors = ButtonDefaults.buttonColors(containerColor = VerdeDranenia)
                    ) {
                        Text(if (aceitandoEntrega.value) "ACEITANDO..." else "ACEITAR ENTREGA", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** Title, description and main button text of the in-progress screen for each status. */
private fun textosStatus(status: StatusEntrega): Triple<String, String, String> = when (status) {
    // Each row's button names the step that leads to the next status. The tests walk ACEITA with
    // IR PARA A LOJA into A_CAMINHO_DA_LOJA, and so on. DISPONIVEL and CONCLUIDA get button texts
    // that describe a state rather than an action.
    StatusEntrega.DISPONIVEL -> Triple("Entrega disponível", "Aceite a entrega na lista.", "AGUARDANDO")
    StatusEntrega.ACEITA -> Triple("Entrega aceita", "Vá até a loja para retirar o pedido.", "IR PARA A LOJA")
    StatusEntrega.A_CAMINHO_DA_LOJA ->
        Triple("A caminho da loja", "Retire o pedido no estabelecimento e confirme.", "CONFIRMAR RETIRADA")
    StatusEntrega.PEDIDO_RETIRADO -> Triple("Pedido retirado", "Siga para o endereço do cliente.", "IR PARA O CLIENTE")
    StatusEntrega.A_CAMINHO_DO_CLIENTE ->
        Triple("A caminho do cliente", "Ao chegar, peça ao cliente o código de entrega.", "CONCLUIR ENTREGA")
    StatusEntrega.CONCLUIDA -> Triple("Entrega concluída", "Pedido entregue ao cliente.", "CONCLUÍDA")
}

/**
 * The delivery in progress. Arrival and distance follow the "dranenia_gps" preferences that
 * LocationService writes, while the screen shows.
 */
@Composable
internal fun TelaAndamento(
    entrega: Entrega,
    tokenEntregador: MutableState<String>,
    entregaSelecionada: MutableState<Entrega?>,
    entregasConcluidasHoje: MutableState<Int>,
    ganhosHoje: MutableState<Double>,
    tela: MutableState<String>,
    abrirRota: (Double?, Double?, String) -> Unit,
    configurarDestinoCliente: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // chegouCliente and distanciaClienteMetros are written only by the preferences reader below,
    // so they always mirror what is stored in "dranenia_gps".
    val chegouCliente = remember { mutableStateOf(false) }
    val distanciaClienteMetros = remember { mutableStateOf<Float?>(null) }
    // These are keyed by entrega.id. A status update brings a new Entrega with the same id and
    // keeps the typed code and error, while a different delivery starts with both cleared.
    val codigoInformado = remember(entrega.id) { mutableStateOf("") }
    val erroCodigo = remember(entrega.id) { mutableStateOf(false) }
    val mostrarDialogoCancelar = remember { mutableStateOf(false) }

    // The listener is registered once for the screen's lifetime; keying on Unit means it is not
    // re-registered when entrega changes.
    DisposableEffect(Unit) {
        val prefsGps = context.getSharedPreferences("dranenia_gps", Context.MODE_PRIVATE)
        // A missing distance becomes null, which lets the screen tell "no reading yet" apart from
        // a real distance. The -1 default is never returned, because contains is checked first.
        val ler = {
            chegouCliente.value = prefsGps.getBoolean("chegou_cliente", false)
            distanciaClienteMetros.value =
                if (prefsGps.contains("distancia_cliente_metros")) prefsGps.getFloat("distancia_cliente_metros", -1f) else null
        }
        // The preferences hold listeners weakly; this effect keeps the reference while it lives.
        val ouvinte = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> ler() }
        // The values are read once before listening, so anything stored before the screen opened,
        // such as an earlier arrival flag, shows at once instead of waiting for the next change.
        ler()
        prefsGps.registerOnSharedPreferenceChangeListener(ouvinte)
        onDispose { prefsGps.unregisterOnSharedPreferenceChangeListener(ouvinte) }
    }

    val (titulo, descricao, textoBotao) = textosStatus(entrega.status)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TelaEntregaAndamentoContent(
            entrega = entrega,
            tituloStatus = titulo,
            descricaoStatus = descricao,
            context = context,
            onAbrirRota = abrirRota,
            onAtualizarStatus = {
                val proximoStatus = StatusEntrega.entries[entrega.status.ordinal + 1]
                scope.launch {
                    atualizarStatusEntrega(entrega, proximoStatus, context, tokenEntregador, entregaSelecionada)
                }
            },
            onConfigurarDestinoCliente = configurarDestinoCliente,
            onConcluir = { codigo ->
                scope.launch {
                    concluirEntrega(
                        entrega, context, codigo, tokenEntregador, entregaSelecionada,
                        entregasConcluidasHoje, ganhosHoje, tela
                    )
                    // Success is recognised only by concluirEntrega having moved the screen to
                    // "concluida"; any other outcome marks the code as wrong.
                    if (tela.value != "concluida") erroCodigo.value = true
                }
            },
            chegouCliente = chegouCliente,
            distanciaClienteMetros = distanciaClienteMetros,
            codigoInformado = codigoInformado,
            erroCodigo = erroCodigo,
            textoBotao = textoBotao,
            mostrarDialogoCancelar = mostrarDialogoCancelar
        )
    }

    if (mostrarDialogoCancelar.value) {
        AlertDialog(
            onDismissRequest = { mostrarDialogoCancelar.value = false },
            title = { Text("Cancelar esta entrega?") },
            text = { Text("A entrega volta para a lista de entregas disponíveis.") },
            confirmButton = {
                TextButton(onClick = {
                    mostrarDialogoCancelar.value = false
                    scope.launch {
                        // resultado pairs a success flag with a message. The message is always
                        // shown, but only a success clears the selection and returns to the list.
                        // On failure the dialog is already closed and the delivery stays open.
                        val resultado = withContext(Dispatchers.IO) {
                            cancelarEntregaResultado(entrega, tokenEntregador)
                        }
                        Toast.makeText(context, resultado.second, Toast.LENGTH_LONG).show()
                        if (resultado.first) {
                            entregaSelecionada.value = null
                            tela.value = "entregas"
                        }
                    }
                }) { Text("Sim, cancelar") }
            },
            dismissButton = {
                TextButton(onClick = { mostrarDialogoCancelar.value = false }) { Text("Não") }
            }
        )
    }
}

/** After the code is accepted: the day's totals, and a button that confirms and goes back. */
@Composable
internal fun TelaConcluida(
    tokenEntregador: MutableState<String>,
    entregaSelecionada: MutableState<Entrega?>,
    entregas: MutableState<List<Entrega>>,
    idsEntregasConhecidas: MutableState<Set<Int>>,
    entregasConcluidasHoje: MutableState<Int>,
    ganhosHoje: MutableState<Double>,
    tela: MutableState<String>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())) {
        Text("ENTREGA CONCLUÍDA", color = VerdeDranenia, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Nothing is shown here when no delivery is selected, but the rest of the screen still
        // renders.
        entregaSelecionada.value?.let {
            Text(it.estabelecimento, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            LinhaInformacao(titulo = "Valor", valor = it.valor)
        }
        Spacer(Modifier.height(16.dp))
        ResumoDia(entregasConcluidasHoje.value, ganhosHoje.value)
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                // A failed refresh after the confirmation leaves no delivery selected: then only
                // the list is opened.
                val entregaAtual = entregaSelecionada.value
                if (entregaAtual == null) {
                    tela.value = "entregas"
                } else {
                    // confirmarEntregaAtual receives the selection, the list state, the known ids
                    // and tela along with the delivery, and runs on the main-bound scope.
                    scope.launch {
                        confirmarEntregaAtual(
                            context, entregaAtual, tokenEntregador, entregaSelecionada, entregas,
                            idsEntregasConhecidas, tela
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VerdeDranenia)
        ) {
            Text("CONFIRMAR E VOLTAR", fontWeight = FontWeight.Bold)
        }
    }
}
