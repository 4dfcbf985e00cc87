/*
 * Lets ChatViewModel.onNetworkChange be passed as the (Boolean) callback of the network watch; invoke casts the
 * bound receiver back to ChatViewModel and forwards the connectivity flag.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to ChatViewModel.onNetworkChange
internal class NetworkChangeReference(receiver: Any) : FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "onNetworkChange", "onNetworkChange(Z)V", 0), (Boolean) -> Any? {
    override fun invoke(value: Boolean) { (boundReceiver as ChatViewModel).onNetworkChange(value) }
}
