/*
 * Builds the body of the delivery-driver login card: a logo header, phone and password fields, an
 * enter button and a create-account button. The two fields are bound to MutableState objects
 * passed in by the caller, so every keystroke is written back to caller-owned state and the values
 * outlive this composable's recompositions. The enter button is enabled only while both values are
 * non-blank, and on click it hands the trimmed phone and the raw password to onEntrar. The
 * create-account button forwards straight to onCadastro. As a ColumnScope extension, it can only
 * be called from inside a Column's content.
 */
package com.dranenia.entregador

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller must keep telefone and senha alive, for example with remember, or typed text is lost
 * on recomposition.
 */
@Composable
internal fun ColumnScope.TelaLoginCardContent(
    onEntrar: (String, String) -> Unit,
    onCadastro: () -> Unit,
    telefone: MutableState<String>,
    senha: MutableState<String>,
) {
    // All form elements stack top-down and left-aligned inside 16dp of inner padding.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 🔰 Logo card
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip comes before background so the fill is cut to the 12dp rounded corners;
            // reversing them would paint a square.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(color = VerdeDranenia),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "A",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = "DRANENIA",
                    color = VerdeDranenia,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "Área do Entregador",
                    color = Cinza,
                    fontSize = 9.sp,
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Divider()
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = "Telefone",
            color = Texto,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Input is stored unfiltered. KeyboardType.Phone only chooses the soft keyboard, so
        // letters can still be pasted in.
        OutlinedTextField(
            value = telefone.value,
            onValueChange = { telefone.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Digite seu telefone") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "Senha",
            color = Texto,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // PasswordVisualTransformation masks only what is drawn; senha.value still holds the plain
        // text.
        OutlinedTextField(
            value = senha.value,
            onValueChange = { senha.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Digite sua senha") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Esqueci minha senha",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { },
            color = VerdeDranenia,
            fontSize = 10.sp,
            textAlign = TextAlign.End,
        )
        Spacer(modifier = Modifier.height(18.dp))
        // Reading both .value properties here subscribes this composable to them, so the button
        // re-enables or disables as the user types. For example, telefone "   " is blank and keeps
        // the button disabled.
        val isFormValido = telefone.value.isNotBlank() && senha.value.isNotBlank()
        Button(
            onClick = {
                // Only the phone number is trimmed; the password is sent as typed
                val telefoneLimpo = telefone.value.trim()
                val senhaLimpa = senha.value
                if (telefoneLimpo.isNotBlank() && senhaLimpa.isNotBlank()) {
                    // Called at most once per click. Whatever follows, such as navigation or error
                    // display, is left to the caller.
                    onEntrar(telefoneLimpo, senhaLimpa)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = isFormValido,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VerdeDranenia),
        ) {
            Text("Entrar")
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "Ainda não possui uma conta?",
            modifier = Modifier.fillMaxWidth(),
            color = Cinza,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The click goes straight to onCadastro, with no check of the field values.
        OutlinedButton(
            onClick = onCadastro,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            shape = RoundedCornerShape(10.dp),
        ) {
            Text("Criar conta")
        }
    }
}
