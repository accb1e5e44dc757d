/*
 * Wraps the app content in a light Material 3 color scheme built from the app's shared color
 * constants.
 */
package com.dranenia.entregador.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dranenia.entregador.Cinza
import com.dranenia.entregador.Texto
import com.dranenia.entregador.VerdeDranenia

/**
 * Light Material 3 theme in the Dranenia green. Text on the green is black, which stays readable.
 */
@Composable
fun DraneniaEntregadorTheme(content: @Composable () -> Unit) {
    // Color roles not given here keep the lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = VerdeDranenia,
            onPrimary = Color.Black,
            secondary = Cinza,
            onBackground = Texto,
            onSurface = Texto
        ),
        content = content
    )
}
