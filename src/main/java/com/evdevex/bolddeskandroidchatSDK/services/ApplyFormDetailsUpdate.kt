/*
 * Finds the form message that a field-value update refers to and marks it submitted on its
 * FormDetails, replacing that message with a copy at the same index.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.models.FieldValueDetails
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails
import com.evdevex.bolddeskandroidchatSDK.models.Message

/**
 * Sets the flag on the [FormDetails] of the form message that [fieldValueDetails] refers to.
 */
internal suspend fun XmppServer.applyFormDetailsUpdate(fieldValueDetails: FieldValueDetails) {
    val formIndex = chatViewModel.messages.indexOfFirst { it.id == fieldValueDetails.formMsgId }
    // Nothing changes when no message has the id in formMsgId, or when that message has no
    // formDetails.
    if (formIndex == -1) return

    val formMessage = chatViewModel.messages[formIndex]
    val details = formMessage.formDetails ?: return

//  Update the inner FormDetails
    chatViewModel.messages[formIndex] = formMessage.copy(
        formDetails = details.copy(
            isSubmitted = true
        )
    )
}
