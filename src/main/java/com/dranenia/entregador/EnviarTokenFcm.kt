/*
 * Registers an FCM token for the courier, using the current courier token, and returns the call's
 * Boolean result.
 */
package com.dranenia.entregador

import androidx.compose.runtime.MutableState

suspend fun enviarTokenFcm(
    tokenFcm: String,
    tokenEntregador: MutableState<String>
): Boolean =
    enviarTokenFcmEntregador(
        tokenEntregador.value,
        tokenFcm
    )
