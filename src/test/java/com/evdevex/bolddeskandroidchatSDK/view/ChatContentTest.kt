/*
 * Renders ChatContent for a view model whose chat has received two workflow form blocks from the
 * ChatBackend. It checks that each block's question text is drawn and that the second block also
 * shows a label taken from string resources. The test waits until both messages carry form details
 * before composing, so the screen is drawn from a filled message list.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import chatbackend.ChatBackend
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.agentSays
import com.evdevex.bolddeskandroidchatSDK.awaitUntil
import com.evdevex.bolddeskandroidchatSDK.resumeComposeDispatcher
import com.evdevex.bolddeskandroidchatSDK.startBackendChat
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat screen drawing what the agent's workflow blocks ask, through the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatContentTest {
    @get:Rule val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = ChatBackend(port = 0)

    @After
    fun stop() {
        backend.stop()
        // Prefill values stay on BoldDeskChatSDK between tests, so they are cleared after each.
        BoldDeskChatSDK.clearInMemoryPrefillFields()
    }

    @Test
    fun workflowBlocksShowTheirQuestionAndAFallbackLabel() {
        val vm = startBackendChat(context, backend)
        // Sends one block: a jabber:x:data form holding the given field, with chatdata type 4, mod
        // 1 and workflow and rule ids.
        fun block(id: String, field: String) = backend.agentSays(vm, id,
            "<x xmlns='jabber:x:data' type='form'>$field</x><chatdata type='4' mod='1' workflowId='w9' ruleId='r3' agentId='2'/>")
        // A text-single field whose desc element is the question shown on screen.
        block("t1", "<field var='order' type='text-single'><chatfielddata type='5'/><desc>Your order number?</desc></field>")
        // The same field type, but with chatfielddata type 4 and sub_type 9, which the screen
        // draws with the label checked below.
        block("p1", "<field var='day' type='text-single'><chatfielddata type='4' sub_type='9'/><desc>Pick a day</desc></field>")
        // Both blocks must be parsed into formDetails before the screen is composed.
        awaitUntil { vm.messages.count { it.formDetails != null } == 2 }

        resumeComposeDispatcher()
        rule.setContent { ChatContent(vm, null) {} }
        rule.onNodeWithText("Your order number?").assertExists()
        rule.onNodeWithText("Pick a day").assertExists()
        // The label is read from resources, so the check does not depend on its wording.
        rule.onNodeWithText(context.getString(R.string.date)).assertExists()
    }
}
