/*
 * Holds the shared look of the courier screens: the color constants, a currency formatter, the
 * label/value row used for every detail line, and a progress bar for the delivery status. The bar
 * takes its segment count from the StatusEntrega enum, so it depends on the first entry being the
 * starting state and the rest being in delivery order.
 */
package com.dranenia.entregador

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

val VerdeDranenia = Color(0xFF16A34A)
val Cinza = Color(0xFF6B7280)
val Texto = Color(0xFF1F2937)

/** Light green behind a delivery that appeared after the list was first loaded. */
val VerdeDestaque = Color(0xFFDCF5E4)

/**
 * The Brazilian locale gives a comma decimal separator, and the pattern rounds to two places with
 * no grouping, so 1234.567 becomes "R$ 1234,57".
 */
fun formatarMoeda(valor: Double): String = String.format(Locale("pt", "BR"), "R$ %.2f", valor)

@Composable
fun LinhaInformacao(titulo: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The fixed 90 dp label width lines values up in one column across rows; a longer title
        // wraps inside that width.
        Text(text = titulo, color = Cinza, fontSize = 13.sp, modifier = Modifier.width(90.dp))
        Text(text = valor, color = Texto, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * One bar for each step after DISPONIVEL; the steps reached so far are green.
 */
@Composable
fun StatusEntregaVisual(status: StatusEntrega) {
    // An enum with N entries gives N-1 bars, and ordinal 0 lights none of them.
    val etapas = StatusEntrega.entries.size - 1
    Column {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
            for (etapa in 1..etapas) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (etapa <= status.ordinal) VerdeDranenia else Color(0xFFD1D5DB))
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // With five enum entries and ordinal 3, this reads "Etapa 3 de 4".
        Text(text = "Etapa ${status.ordinal} de $etapas", color = Cinza, fontSize = 11.sp)
    }
}
