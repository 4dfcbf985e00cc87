/*
 * Stand-in (stubs/support) for the maker's separate support library, com.evdevex.bolddeskmobileSDK,
 * which no package registry serves. Compiled for the build and the tests, not shipped in the jar.
 * It holds only the members the chat SDK calls: it keeps what it is given (the chat flag, theme,
 * colors, the last article opened) and showCreateTicket creates a ticket with a new id and reports it
 * through BoldDeskChatSDK.onTicketCreatedEventCallback, as the real library does when a ticket is made.
 */
package com.evdevex.bolddeskmobileSDK

import android.content.Context
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import java.util.concurrent.atomic.AtomicInteger

object BoldDeskSupportSDK {
    var isFromChatSDK: Boolean = false
        private set
    var preferredTheme: String? = null
        private set
    var appBarColor: String? = null
        private set
    var accentColor: String? = null
        private set
    var openedArticleId: Int? = null
        private set
    private val lastTicketId = AtomicInteger(0)

    fun setFromChatSDK(value: Boolean) {
        isFromChatSDK = value
    }

    fun setPreferredTheme(theme: String) {
        preferredTheme = theme
    }

    fun applyTheme(appBarColor: String, accentColor: String) {
        this.appBarColor = appBarColor
        this.accentColor = accentColor
    }

    fun openArticleDetailsPage(context: Context, articleId: Int, slug: String) {
        openedArticleId = articleId
    }

    var createdTicketId: Int? = null
        private set

    fun showCreateTicket(context: Context) {
        val id = lastTicketId.incrementAndGet()
        createdTicketId = id
        BoldDeskChatSDK.onTicketCreatedEventCallback?.invoke(id)
    }
}
