/*
 * Renders the delivery driver's profile card: an avatar with a fixed initial and name, the phone
 * number, the PIX key status, a PIX edit button and a logout button. The caller owns every
 * MutableState passed in. The card reads carregandoPix, pixChave and pixTipo to choose the PIX
 * text, so a change from the caller recomposes it. The PIX button writes the other four states to
 * prefill and open the registration form.
 */
package com.dranenia.entregador

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the caller's state holders: three are only read for display, and four are written only
 * when the PIX button is clicked.
 */
internal class TelaPerfilCardContent(
    private val telefone: String,
    private val onLogout: () -> Unit,
    private val carregandoPix: MutableState<Boolean>,
    private val pixChave: MutableState<String>,
    private val pixTipo: MutableState<String>,
    private val tipoSelecionado: MutableState<String>,
    private val chaveDigitada: MutableState<String>,
    private val mensagemPix: MutableState<String>,
    private val mostrarCadastroPix: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(60.dp)
                        .clip(RoundedCornerShape(50))
                        .background(VerdeDranenia),
                    contentAlignment = Alignment.Center
                ) {
                    Text("C", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("Carlos", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Entregador", color = Cinza, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
            Divider()
            Spacer(Modifier.height(20.dp))
            Text("Telefone", color = Cinza, fontSize = 14.sp)
            // A blank or whitespace-only phone number shows the placeholder instead.
            Text(telefone.ifBlank { "Não informado" }, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(20.dp))
            Text("Chave PIX", color = Cinza, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            // Loading takes priority over the key. A blank key shows "Não cadastrada". Otherwise
            // type and key are joined, for example "CPF: 12345678900".
            if (carregandoPix.value) {
                Text("Carregando...", color = Cinza, fontSize = 12.sp)
            } else if (pixChave.value.isBlank()) {
                Text("Não cadastrada", fontSize = 12.sp, fontWeight = FontWeight.Medium)
            } else {
                Text(
                    "${pixTipo.value}: ${pixChave.value}",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Spacer(Modifier.height(10.dp))
            // Prefills the form from the current key, using "CPF" when no type is saved. It clears
            // any earlier message before setting mostrarCadastroPix, so the form opens without
            // stale feedback.
            OutlinedButton(
                onClick = {
                    tipoSelecionado.value = pixTipo.value.ifBlank { "CPF" }
                    chaveDigitada.value = pixChave.value
                    mensagemPix.value = ""
                    mostrarCadastroPix.value = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Receives the key state itself, so its label can follow whether a key exists.
                TelaPerfilPixButtonContent(pixChave)
            }
            Spacer(Modifier.height(20.dp))
            // Logout is left entirely to the caller's onLogout.
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = VerdeDranenia)
            ) {
                LogoutButtonLabel()
            }
        }
    }
}
