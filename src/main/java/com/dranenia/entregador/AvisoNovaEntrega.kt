/*
 * Plays the bundled nova_entrega sound with a new MediaPlayer on each call, logging and returning
 * if the resource cannot be loaded or playback throws.
 */
package com.dranenia.entregador

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

class AvisoNovaEntrega(context: Context) {

    private val appContext = context.applicationContext

    fun falarNovaEntrega() {
        try {
            val mp = MediaPlayer.create(appContext, R.raw.nova_entrega)

            if (mp == null) {
                Log.e("DRANENIA_ENTREGADOR", "ÁUDIO nova_entrega.mp3 NÃO ENCONTRADO")
                return
            }

            // This listener is the only place the player is released, so a player whose playback
            // never completes stays allocated.
            mp.setOnCompletionListener {
                it.release()
            }

            mp.start()
            Log.d("DRANENIA_ENTREGADOR", "ÁUDIO DRANENIA NOVA ENTREGA EXECUTADO")
        } catch (e: Exception) {
            Log.e("DRANENIA_ENTREGADOR", "ERRO AO TOCAR ÁUDIO DE NOVA ENTREGA", e)
        }
    }

    fun liberar() {
        // Sem TTS/recursos especiais para liberar aqui.
    }
}
