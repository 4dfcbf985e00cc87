/*
 * Contact-form button action that ignores the item it is given, stores a chat configuration built
 * from the form and its contact-button text with the flag false, then opens ticket creation.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import android.content.Context
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK

internal class ContactFormButtonAction(
    private val chatViewModel: ChatViewModel,
    private val fd: FormDetails,
    private val context: Context
) : (DropdownItemModel) -> Unit {
    /**
     * The item is never read, so every item passed in does the same thing.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: DropdownItemModel) {
        try {
            val chatConfig = chatViewModel.buildChatConfigurationFromForm(
                fd,
                fd.contactBtnText,
                false,
                null,
                null
            )
            chatViewModel.setBoldDeskChatSDKData(chatConfig, false)
        } catch (_: Exception) { }
        BoldDeskSupportSDK.showCreateTicket(context)
    }
}
