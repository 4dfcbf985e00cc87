package com.evdevex.bolddeskandroidchatSDK.services

/**
 * Keeps the user id (the JID) of the current XMPP session; the XmppServer reports a change of its
 * JID here.
 */
object ChatService {
    var userId: String = ""
        private set

    fun notifyJidChanged(server: XmppServer) {
        userId = server.userJID
    }
}
