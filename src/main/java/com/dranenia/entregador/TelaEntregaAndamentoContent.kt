/*
 * Draws the body of an active delivery and turns the main button into the next step for the
 * current status. ACEITA routes to the store, A_CAMINHO_DA_LOJA marks pickup, PEDIDO_RETIRADO sets
 * the client destination and routes there, and A_CAMINHO_DO_CLIENTE submits the four-digit code.
 * The function owns no state: the arrival flag, distance, typed code, error flag and cancel-dialog
 * flag are MutableStates held by the caller, which also decides what each callback does. The step
 * taken is read from entrega.status at click time, and this code never changes it, so the button
 * moves on only when the caller passes a new entrega.
 */
package com.dranenia.entregador

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TelaEntregaAndamentoContent(
    entrega: Entrega,
    tituloStatus: String,
    descricaoStatus: String,
    context: Context,
    onAbrirRota: (Double?, Double?, String) -> Unit,
    onAtualizarStatus: () -> Unit,
    onConfigurarDestinoCliente: (String) -> Unit,
    onConcluir: (String) -> Unit,
    chegouCliente: MutableState<Boolean>,
    distanciaClienteMetros: MutableState<Float?>,
    codigoInformado: MutableState<String>,
    erroCodigo: MutableState<Boolean>,
    textoBotao: String,
    mostrarDialogoCancelar: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(18.dp)) {
        Text(text = "EM ANDAMENTO", color = VerdeDranenia, fontSize = 14.sp, fontWeight = FontWeight.Bold)

        Spacer(modifier = Modifier.height(8.dp))

        Text(text = entrega.estabelecimento, fontSize = 19.sp, fontWeight = FontWeight.Bold)

        Spacer(modifier = Modifier.height(16.dp))

        // The step bar is driven by the same status that picks the button's action below.
        StatusEntregaVisual(status = entrega.status)

        Spacer(modifier = Modifier.height(20.dp))
        Divider()
        Spacer(modifier = Modifier.height(18.dp))

        Text(text = tituloStatus, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Spacer(modifier = Modifier.height(5.dp))

        Text(text = descricaoStatus, color = Cinza, fontSize = 11.sp)

        // The proximity text and the code entry exist only while heading to the client. In every
        // other status the main button stays enabled.
        if (entrega.status == StatusEntrega.A_CAMINHO_DO_CLIENTE) {
            Spacer(modifier = Modifier.height(8.dp))
            val mensagemProximidade = when {
                // Arrival wins over any distance value, so once chegouCliente is true the distance
                // is no longer shown.
                chegouCliente.value -> "Você chegou ao endereço do cliente."
                // A negative distance counts as unknown and shows the waiting message. toInt
                // truncates, so 152.9 shows "152 m".
                distanciaClienteMetros.value != null && distanciaClienteMetros.value!! >= 0f -> "Distância aproximada: ${distanciaClienteMetros.value!!.toInt()} m"
                else -> "Aguardando localização do destino..."
            }
            // The color and weight switch on the same flag as the message, so the arrival text is
            // the only green, bold one.
            Text(text = mensagemProximidade, color = if (chegouCliente.value) VerdeDranenia else Cinza, fontSize = 12.sp, fontWeight = if (chegouCliente.value) FontWeight.Bold else FontWeight.Normal)
            if (chegouCliente.value) {
                Spacer(modifier = Modifier.height(14.dp))
                Text(text = "CÓDIGO DE ENTREGA", color = VerdeDranenia, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(5.dp))
            Text(text = "Peça ao cliente o código de 4 dígitos para confirmar a entrega.", color = Cinza, fontSize = 14.sp)
                Spacer(modifier = Modifier.height(8.dp))
                // The field appears only after arrival, so codigoInformado cannot be edited here
                // before that.
                OutlinedTextField(
                    value = codigoInformado.value,
                    onValueChange = {
                        if (it.length <= 4 && it.all { c -> c.isDigit() }) {
                            // Only accepted edits reach here. An edit longer than 4 characters or
                            // containing a non-digit is dropped whole and the field keeps its old
                            // value. An empty string passes, so the field can be cleared. Any
                            // accepted edit hides the error.
                            codigoInformado.value = it
                            erroCodigo.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Código informado") },
                    placeholder = { Text("Digite o PIN do cliente") },
                    singleLine = true
                )
                // The error stays visible until the next accepted edit clears it.
                if (erroCodigo.value) {
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(text = "Código inválido. Confira com o cliente.", color = Color.Red, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Addresses, distance and value are shown exactly as the server sent them.
        LinhaInformacao(titulo = "Retirada", valor = entrega.enderecoLoja)

        LinhaInformacao(titulo = "Cliente", valor = entrega.enderecoCliente)
        LinhaInformacao(titulo = "Distância", valor = entrega.distancia)
        LinhaInformacao(titulo = "Valor", valor = entrega.valor)

        Spacer(modifier = Modifier.height(20.dp))

        // A status with no branch here, such as DISPONIVEL, leaves the button enabled, but a tap
        // does nothing.
        Button(
            onClick = {
                when (entrega.status) {
                    StatusEntrega.ACEITA -> {
                        // Clears the stored destination coordinates and distance and resets the
                        // arrival flag before heading to the store. This keeps the proximity
                        // message and code entry from starting out as already arrived.
                        context
                            .getSharedPreferences("dranenia_gps", Context.MODE_PRIVATE)
                            .edit()
                            .remove("destino_latitude")
                            .remove("destino_longitude")
                            .remove("distancia_cliente_metros")
                            .putBoolean("chegou_cliente", false)
                            .apply()

                        Log.d("DRANENIA_GPS", "Indo para a loja.")
                        // The store coordinates may be null, and they are passed on as they are,
                        // along with the address text.
                        onAbrirRota(
                            entrega.latitudeLoja,
                            entrega.longitudeLoja,
                            entrega.enderecoLoja
                        )
                        // The order is clear the stored destination, open the route, then report
                        // the new status.
                        onAtualizarStatus()
                    }

                    // Advances the status without opening a route.
                    StatusEntrega.A_CAMINHO_DA_LOJA -> {
                        Log.d("DRANENIA_ENTREGADOR", "Pedido retirado da loja.")
                        onAtualizarStatus()
                    }

                    StatusEntrega.PEDIDO_RETIRADO -> {
                        Log.d("DRANENIA_GPS", "Configurando destino do cliente: ${entrega.enderecoCliente}")
                        // The client destination is configured before the route opens. The route
                        // gets null coordinates and is guided by the address text alone.
                        onConfigurarDestinoCliente(entrega.enderecoCliente)
                        onAbrirRota(
                            null,
                            null,
                            entrega.enderecoCliente
                        )
                        // The status is reported after the destination is set and the route is
                        // opened.
                        onAtualizarStatus()
                    }

                    StatusEntrega.A_CAMINHO_DO_CLIENTE -> {
                        // Repeats the button's enabled rule, so the code is submitted only after
                        // arrival and only with exactly 4 digits. Shorter codes, including an
                        // empty one, never reach onConcluir.
                        if (chegouCliente.value && codigoInformado.value.length == 4) {
                            // Nothing in this function sets erroCodigo; here it is only cleared,
                            // on an accepted edit.
                            onConcluir(codigoInformado.value)
                        }
                    }

                    else -> Unit
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = entrega.status != StatusEntrega.A_CAMINHO_DO_CLIENTE || (chegouCliente.value && codigoInformado.value.length == 4),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VerdeDranenia)
        ) {
            // Black text on the green container, in every status.
            Text(text = textoBotao, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Color.Black)
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Only raises the dialog flag. The cancellation itself is left to whoever reads
        // mostrarDialogoCancelar.
        OutlinedButton(
            onClick = { mostrarDialogoCancelar.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(10.dp)
        ) {
            Text(text = "CANCELAR CORRIDA", fontWeight = FontWeight.Bold)
        }
    }
}
