package com.evdevex.bolddeskandroidchatSDK.common

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

/**
 * Plays the notification sound at url once; the player is released when it ends or fails.
 */
fun playSound(context: Context, url: String) {
    try {
        val player = MediaPlayer()
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        )
        player.setDataSource(context, Uri.parse(url))
        player.setOnPreparedListener { it.start() }
        player.setOnCompletionListener { it.release() }
        player.setOnErrorListener { mp, _, _ -> mp.release(); true }
        player.prepareAsync()
    } catch (e: Exception) {
        ErrorLog.logException(e, true)
    }
}
