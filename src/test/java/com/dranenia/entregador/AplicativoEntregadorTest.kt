package com.dranenia.entregador

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AplicativoEntregadorTest {
    @get:Rule
    val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun abreNoLogin() {
        regra.onNodeWithText("Entrar").assertExists()
        regra.onNodeWithText("Criar conta").assertExists()
    }
}
