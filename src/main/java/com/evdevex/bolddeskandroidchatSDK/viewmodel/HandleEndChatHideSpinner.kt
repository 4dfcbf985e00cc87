/*
 * Clears the showSpinner flag that showSpinnerOnEndChat set to true.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

/**
 * A helper function of handleEndChat that hides the spinner.
 *
 */
internal fun ChatViewModel.hideSpinnerOnEndChat(){
    showSpinner.value = false
}
