package com.dranenia.entregador

import androidx.compose.runtime.MutableState

/**
 * The delivery token goes first and the FCM token second, the reverse of this signature.
 */
suspend fun enviarTokenFcm(tokenFcm: String, tokenEntregador: MutableState<String>): Boolean {
    return enviarTokenFcmEntregador(tokenEntregador.value, tokenFcm)
}
