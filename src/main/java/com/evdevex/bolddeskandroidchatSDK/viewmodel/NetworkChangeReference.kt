/*
 * Lets ChatViewModel.onNetworkChange be passed as a (Boolean) -> Unit callback; invoke casts the
 * bound receiver back to ChatViewModel and forwards the connectivity flag.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to ChatViewModel.onNetworkChange
private class NetworkChangeReference(receiver: Any) : FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "onNetworkChange", "onNetworkChange(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(value: Boolean) { (boundReceiver as ChatViewModel).onNetworkChange(value) }
}
