package com.evdevex.bolddeskandroidchatSDK.viewmodel

/**
 * A helper function of openConversation used as a no-op reconnection callback.
 *
 */
internal suspend fun ChatViewModel.onOpenConversationReconnected(){
}
