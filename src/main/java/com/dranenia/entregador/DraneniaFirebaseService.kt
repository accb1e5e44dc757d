/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is saved under "fcm_token" in the
 * private "dranenia_entregador" preferences, and each incoming message becomes a high-priority
 * system notification. Title and text come from the notification payload first, then from the data
 * keys, then from fixed defaults. Each display re-registers the channel, builds a tap intent that
 * opens MainActivity, and posts the notification under a time-based id.
 */
package com.dranenia.entregador

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DraneniaFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d(TAG, "Novo token FCM recebido.")

        // apply() writes to disk asynchronously, so the token is readable in memory at once but
        // may not yet be persisted.
        getSharedPreferences(
            "dranenia_entregador",
            MODE_PRIVATE
        ).edit().putString("fcm_token", token).apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "Mensagem FCM recebida.")

        // Example: a data-only message with titulo "X" and no mensagem shows title "X" with the
        // default body text.
        val titulo =
            remoteMessage.notification?.title ?: remoteMessage.data["titulo"] ?: "Nova entrega"

        val mensagem = remoteMessage.notification?.body ?: remoteMessage.data["mensagem"] ?: "Uma nova entrega está disponível."

        mostrarNotificacao(
            titulo = titulo,
            mensagem = mensagem
        )
    }

    private fun mostrarNotificacao(titulo: String, mensagem: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val somUri = Uri.parse("android.resource://$packageName/${R.raw.nova_entrega}")

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // Sound and vibration are fixed when a channel id is first created; re-creating it with
        // the same id leaves them unchanged, so changing them needs a different CHANNEL_ID.
        val canal = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos de novas entregas disponíveis"
            enableVibration(true)
            setSound(somUri, audioAttributes)
        }

        notificationManager.createNotificationChannel(canal)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titulo)
            .setContentText(mensagem)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setSound(somUri)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Converting the milliseconds to Int keeps only the low 32 bits, giving a different id per
        // millisecond so notifications stack instead of replacing each other.
        val notificationId = System.currentTimeMillis().toInt()

        notificationManager.notify(
            notificationId,
            notification
        )
    }

    companion object {
        private const val TAG = "DRANENIA_FIREBASE"

        private const val CHANNEL_ID = "dranenia_novas_entregas_v2"

        private const val CHANNEL_NAME = "Novas entregas"
    }
}
