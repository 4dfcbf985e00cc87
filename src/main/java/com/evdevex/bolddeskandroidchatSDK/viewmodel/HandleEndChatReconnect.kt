/*
 * Fetches the conversation ID from xmppServer and passes it to handleConversationReconnection with
 * a do-nothing lambda.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

/**
 * A helper function of handleEndChat that reconnects the current conversation.
 *
 */
internal suspend fun ChatViewModel.reconnectForEndChat(){
    this.handleConversationReconnection(xmppServer.conversationID) { }
}
