/*
 * Builds the courier app around one set of remembered MutableState objects. AplicativoEntregador
 * creates the session, delivery list, selection and daily totals, and passes those same objects to
 * every screen, which moves between screens by writing a route string into tela. The session token
 * and phone are read from private preferences once, when this first composes. sair reverses that:
 * it removes them, stops tracking and returns to login. Sign-in and registration run in
 * main-thread coroutines, and network work goes to Dispatchers.IO, so results are written back
 * into state on the main thread.
 */
package com.dranenia.entregador

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The whole app: holds the session and delivery state and switches screens by tela. A token saved
 * in the "dranenia_entregador" preferences opens "home" at start.
 */
@Composable
fun AplicativoEntregador(
    iniciarGps: () -> Unit,
    pararGps: () -> Unit,
    abrirRota: (Double?, Double?, String) -> Unit,
    configurarDestinoCliente: (String) -> Unit
) {
    val context = LocalContext.current
    // Screen coroutines resume on the main thread, where the toasts of what they run must show.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // remember keeps one SharedPreferences handle across recompositions, and the same handle is
    // used both to read the session here and to clear it in sair.
    val prefsEntregador = remember {
        context.getSharedPreferences("dranenia_entregador", Context.MODE_PRIVATE)
    }
    // An absent key gives "" and the elvis turns a stored null into "" too, so tokenEntregador is
    // never null; a blank value means signed out everywhere it is checked.
    val tokenEntregador = remember { mutableStateOf(prefsEntregador.getString("token", "") ?: "") }
    val telefoneEntregador = remember { mutableStateOf(prefsEntregador.getString("telefone", "") ?: "") }
    // Evaluated only once: a blank token such as "" or "  " starts at "login", anything else at
    // "home". Later screen changes happen only through writes to tela.value.
    val tela = remember { mutableStateOf(if (tokenEntregador.value.isBlank()) "login" else "home") }
    // These three are handed both to the sign-in call and to the deliveries screen, so both work
    // on the same instances rather than on copies of their values.
    val monitorEntregasInicializado = remember { mutableStateOf(false) }
    val idsEntregasConhecidas = remember { mutableStateOf(emptySet<Int>()) }
    val idsEntregasDestaque = remember { mutableStateOf(emptySet<Int>()) }
    val entregas = remember { mutableStateOf(emptyList<Entrega>()) }
    // The "andamento" branch draws only while this is non-null; with null that branch composes
    // nothing.
    val entregaSelecionada = remember { mutableStateOf<Entrega?>(null) }
    val aceitandoEntrega = remember { mutableStateOf(false) }
    // The daily totals start at zero, are filled by TelaHome's fetch, and are shared with the
    // "andamento" and "concluida" screens, so they all see the same counters.
    val entregasConcluidasHoje = remember { mutableStateOf(0) }
    val ganhosHoje = remember { mutableStateOf(0.0) }

    // Location tracking starts once a courier is signed in, at sign-in or at a signed-in start.
    LaunchedEffect(tokenEntregador.value) {
        // The effect restarts on every token change. When the token goes blank, as in sair, the
        // block runs but starts nothing, and stopping is left to pararGps.
        if (tokenEntregador.value.isNotBlank()) iniciarGps()
    }

    // One back action reused by the deliveries, wallet and profile screens.
    val voltarInicio = { tela.value = "home" }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // A tela value with no branch here composes nothing inside the column.
            when (tela.value) {
                "login" -> TelaLogin(tela) { telefone, senha ->
                    scope.launch {
                        // The call gets the MutableState objects rather than their values, so
                        // whatever it writes into them, tela included, appears here on the next
                        // recomposition.
                        autenticarEntregador(
                            context, telefone, prefsEntregador, senha, tokenEntregador,
                            telefoneEntregador, monitorEntregasInicializado, idsEntregasConhecidas,
                            idsEntregasDestaque, tela
                        )
                    }
                }

                "cadastro" -> TelaCadastro(tela)
                "home" -> TelaHome(tokenEntregador, entregasConcluidasHoje, ganhosHoje, tela)
                "entregas" -> TelaEntregas(
                    tokenEntregador, entregas, monitorEntregasInicializado, idsEntregasConhecidas,
                    idsEntregasDestaque, entregaSelecionada, tela, aceitandoEntrega, voltarInicio
                )

                "andamento" -> entregaSelecionada.value?.let { entrega ->
                    TelaAndamento(
                        entrega, tokenEntregador, entregaSelecionada, entregasConcluidasHoje,
                        ganhosHoje, tela, abrirRota, configurarDestinoCliente
                    )
                }

                "concluida" -> TelaConcluida(
                    tokenEntregador, entregaSelecionada, entregas, idsEntregasConhecidas,
                    entregasConcluidasHoje, ganhosHoje, tela
                )

                "carteira" -> TelaCarteira(tokenEntregador, voltarInicio)
                "perfil" -> TelaPerfil(tokenEntregador, telefoneEntregador, voltarInicio) {
                    // The logout lambda is built here because only this function holds the
                    // preferences handle and pararGps.
                    sair(prefsEntregador, tokenEntregador, telefoneEntregador, pararGps, tela)
                }
            }
        }
    }
}

/**
 * Logout: the saved session goes (the FCM token stays for the next sign-in), tracking stops.
 */
private fun sair(
    prefsEntregador: SharedPreferences,
    tokenEntregador: MutableState<String>,
    telefoneEntregador: MutableState<String>,
    pararGps: () -> Unit,
    tela: MutableState<String>
) {
    // Only the two session keys are removed, and other keys in the file stay. apply writes to disk
    // in the background, while the in-memory state below changes at once.
    prefsEntregador.edit().remove("token").remove("telefone").apply()
    tokenEntregador.value = ""
    telefoneEntregador.value = ""
    // Tracking stops before the screen changes.
    pararGps()
    // tela is set last. By then the token is already blank, so the LaunchedEffect keyed on it
    // cannot start tracking again.
    tela.value = "login"
}

/**
 * Phone and password live in state local to this screen and are dropped when tela leaves "login".
 * The card content gets the entry callback plus a lambda that switches to "cadastro".
 */
@Composable
private fun TelaLogin(tela: MutableState<String>, onEntrar: (String, String) -> Unit) {
    val telefone = remember { mutableStateOf("") }
    val senha = remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center
    ) {
        Card(Modifier.fillMaxWidth()) {
            TelaLoginCardContent(onEntrar, { tela.value = "cadastro" }, telefone, senha)
        }
    }
}

/**
 * The registration form only sends while all three fields are non-blank and nothing is in flight,
 * so a second tap during a request does nothing.
 */
@Composable
private fun TelaCadastro(tela: MutableState<String>) {
    val context = LocalContext.current
    // Uses a Main-dispatcher scope, so the toast and the state writes after withContext run on the
    // main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val nome = remember { mutableStateOf("") }
    val telefone = remember { mutableStateOf("") }
    val senha = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())) {
        TextButton(onClick = { tela.value = "login" }) { Text("Voltar") }
        Text("Criar conta de entregador", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = nome.value,
            onValueChange = { nome.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome") },
            singleLine = true
        )
        OutlinedTextField(
            value = telefone.value,
            onValueChange = { telefone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Telefone") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )
        OutlinedTextField(
            value = senha.value,
            onValueChange = { senha.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Senha") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = {
                enviando.value = true
                scope.launch {
                    // Name and phone are trimmed, but the password is sent as typed, so spaces
                    // around it count.
                    val resultado = withContext(Dispatchers.IO) {
                        cadastrarEntregadorResultado(nome.value.trim(), telefone.value.trim(), senha.value)
                    }
                    enviando.value = false
                    // second holds the message shown to the user whatever the outcome.
                    Toast.makeText(context, resultado.second, Toast.LENGTH_LONG).show()
                    // Only a success returns to login; on failure the typed fields stay for
                    // another try.
                    if (resultado.first) tela.value = "login"
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !enviando.value &&
                nome.value.isNotBlank() && telefone.value.isNotBlank() && senha.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = VerdeDranenia)
        ) {
            Text("Cadastrar")
        }
    }
}

@Composable
private fun TelaHome(
    tokenEntregador: MutableState<String>,
    entregasConcluidasHoje: MutableState<Int>,
    ganhosHoje: MutableState<Double>,
    tela: MutableState<String>
) {
    // LaunchedEffect(Unit) runs each time the home screen enters composition, so returning from
    // any other screen refreshes the totals.
    LaunchedEffect(Unit) {
        // The fetch receives the token's MutableState, not its current value.
        val resumo = withContext(Dispatchers.IO) { buscarResumoGanhos(tokenEntregador) }
        entregasConcluidasHoje.value = resumo.entregasConcluidas
        ganhosHoje.value = resumo.ganhos
    }
    Column(Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())) {
        Text("DRANENIA", color = VerdeDranenia, fontWeight = FontWeight.Bold)
        Text("Olá, entregador", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        ResumoDia(entregasConcluidasHoje.value, ganhosHoje.value)
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = { tela.value = "entregas" },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VerdeDranenia)
        ) {
            Text("Ver entregas disponíveis", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = { tela.value = "carteira" }, modifier = Modifier.fillMaxWidth()) {
            Text("Carteira")
        }
        OutlinedButton(onClick = { tela.value = "perfil" }, modifier = Modifier.fillMaxWidth()) {
            Text("Perfil")
        }
    }
}

/** Today's completed deliveries and earnings, on the home and "concluida" screens. */
@Composable
internal fun ResumoDia(entregasConcluidas: Int, ganhos: Double) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp)) {
            Text("Hoje", color = Cinza, fontSize = 12.sp)
            LinhaInformacao(titulo = "Entregas", valor = entregasConcluidas.toString())
            // formatarMoeda renders 12.5 as "R$ 12,50".
            LinhaInformacao(titulo = "Ganhos", valor = formatarMoeda(ganhos))
        }
    }
}
