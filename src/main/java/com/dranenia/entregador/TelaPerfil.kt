/*
 * The profile screen loads the courier's PIX key once on entry and lets the courier replace it
 * through a form with four key types and a text field. The state holders for the loaded key, the
 * form and a status message are created here and shared with the content built by
 * TelaPerfilCardContent, which is drawn inside the first card. A save runs on Dispatchers.IO and
 * shows the returned message. Only on success does it copy the new type and key into the loaded
 * state and close the form.
 */
package com.dranenia.entregador

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These exact strings are shown as radio labels and passed on as the key type, so changing one
 * changes what is saved.
 */
private val TIPOS_CHAVE_PIX = listOf("CPF", "Telefone", "E-mail", "Aleatória")

@Composable
fun TelaPerfilPixButtonContent(pixChave: MutableState<String>) {
    // The key is blank both when none is on record and before loading finishes, since pixChave
    // starts empty.
    Text(if (pixChave.value.isBlank()) "Cadastrar chave PIX" else "Alterar chave PIX")
}

@Composable
fun LogoutButtonLabel() {
    Text("Sair", fontWeight = FontWeight.Bold)
}

/**
 * Profile: the PIX key loads on entry; the form saves a new type and key.
 */
@Composable
internal fun TelaPerfil(
    tokenEntregador: MutableState<String>,
    telefoneEntregador: MutableState<String>,
    onVoltar: () -> Unit,
    onLogout: () -> Unit
) {
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val carregandoPix = remember { mutableStateOf(true) }
    val pixChave = remember { mutableStateOf("") }
    val pixTipo = remember { mutableStateOf("") }
    val tipoSelecionado = remember { mutableStateOf("") }
    val chaveDigitada = remember { mutableStateOf("") }
    val mensagemPix = remember { mutableStateOf("") }
    val mostrarCadastroPix = remember { mutableStateOf(false) }
    // The card content is rebuilt on every recomposition from the same holders that the load
    // effect and the form write, then called as a function inside the first card.
    val cartao = TelaPerfilCardContent(
        telefoneEntregador.value, onLogout, carregandoPix, pixChave, pixTipo, tipoSelecionado,
        chaveDigitada, mensagemPix, mostrarCadastroPix
    )

    // The load runs once per entry. carregandoPix starts true and turns false only after the
    // answer arrives, and the token is read as it stands at that moment.
    LaunchedEffect(Unit) {
        val (tipo, chave) = withContext(Dispatchers.IO) { buscarPixEntregador(tokenEntregador.value) }
        pixTipo.value = tipo
        pixChave.value = chave
        carregandoPix.value = false
    }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        TextButton(onClick = onVoltar) { Text("Voltar") }
        Card(Modifier.fillMaxWidth()) {
            with(cartao) { invoke() }
        }
        if (mostrarCadastroPix.value) {
            Spacer(Modifier.height(16.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp)) {
                    Text("Tipo da chave", fontWeight = FontWeight.Bold)
                    // The whole row is the click target. The RadioButton gets a null onClick, so
                    // it only draws the selection and takes no separate click.
                    TIPOS_CHAVE_PIX.forEach { tipo ->
                        Row(
                            Modifier.fillMaxWidth().selectable(
                                selected = tipoSelecionado.value == tipo,
                                onClick = { tipoSelecionado.value = tipo }
                            ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = tipoSelecionado.value == tipo, onClick = null)
                            Text(tipo, Modifier.padding(start = 8.dp))
                        }
                    }
                    OutlinedTextField(
                        value = chaveDigitada.value,
                        onValueChange = { chaveDigitada.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Digite a chave") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(10.dp))
                    // Only the trimmed key is checked: a blank key sets the message and sends
                    // nothing.
                    Button(
                        onClick = {
                            val tipo = tipoSelecionado.value
                            val chave = chaveDigitada.value.trim()
                            if (chave.isBlank()) {
                                mensagemPix.value = "Informe a chave PIX."
                            } else {
                                scope.launch {
                                    val resultado = withContext(Dispatchers.IO) {
                                        salvarPixEntregador(tokenEntregador.value, tipo, chave)
                                    }
                                    // The server's message is shown whatever the result. On
                                    // success the trimmed key, not the raw text, becomes the
                                    // loaded value.
                                    mensagemPix.value = resultado.second
                                    if (resultado.first) {
                                        pixTipo.value = tipo
                                        pixChave.value = chave
                                        mostrarCadastroPix.value = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = VerdeDranenia)
                    ) {
                        Text("Salvar chave PIX")
                    }
                }
            }
        }
        // The message stays on screen until the next save attempt replaces it.
        if (mensagemPix.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(mensagemPix.value, color = Cinza)
        }
    }
}
