/*
 * Raises the shared showSpinner flag, which hideSpinnerOnEndChat resets to false.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

/**
 * A helper function of handleEndChat that shows the spinner while the chat is being ended.
 *
 */
internal fun ChatViewModel.showSpinnerOnEndChat(){
    showSpinner.value = true
}
