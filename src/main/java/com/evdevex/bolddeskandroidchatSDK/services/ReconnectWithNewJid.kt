/*
 * Rebuilds the XMPP connection after the user JID has changed, then fetches the archived messages
 * that come before the newest one.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.enums.ConnectionStatus

suspend fun XmppServer.reconnectWithNewJid() {
    try {
        // The disconnect comes first, so the new connection does not run alongside the old one.
        disconnect()
        connect(false, true) { status ->
            if (status == ConnectionStatus.Connected) {
                getArchivedMessagesOnSync("", false, "before")
            }
        }
    } catch (e: Exception) {
        ErrorLog.logException(e, true)
    }
}
