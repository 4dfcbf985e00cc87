/*
 * Its invoke takes no input and performs no work when called.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

private class ChatStateMessagesTask { fun invoke() {} }
