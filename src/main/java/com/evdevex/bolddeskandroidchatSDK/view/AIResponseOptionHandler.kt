/*
 * Handles a choice from an AI response's options. The contact-us option stores a chat
 * configuration built from the form, passing the option's ID with the flag true, and then opens
 * ticket creation; if any of that throws, the generic error banner shows. Any other option is
 * sent as a workflow form submission for the message.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import android.content.Context
import com.evdevex.bolddeskandroidchatSDK.models.AIResponseButtonEnum
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK
import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

internal class AIResponseOptionHandler(
    private val chatViewModel: ChatViewModel,
    private val fd: FormDetails,
    private val context: Context,
    private val message: Message
) : (DropdownItemModel) -> Unit {
    override fun invoke(option: DropdownItemModel) {
        // Options are matched by ID alone, so only an ID equal to ContactUs's takes this branch.
        if (option.id == AIResponseButtonEnum.ContactUs.id) {
            try {
                val chatConfig = chatViewModel.buildChatConfigurationFromForm(
                    fd,
                    fd.contactBtnText,
                    false,
                    null,
                    null
                )
                chatViewModel.setBoldDeskChatSDKData(
                    chatConfig,
                    true,
                    option.id
                )
                BoldDeskSupportSDK.showCreateTicket(context)
            } catch (_: Exception) {
                chatViewModel.showNotification(NotificationType.SomethingWentWrong)
            }
        } else {
            // The chosen option goes as a single-item list together with an empty string.
            chatViewModel.submitWorkflowForm(
                fd,
                message,
                "",
                listOf(option)
            )
        }
    }
}
