/*
 * Drives ChatViewModel through BoldDeskChatSDK against a MockWebServer. The server answers each
 * request path from the answers map and records that path's last body and URL in bodies and urls.
 * start() fills answers before it configures the SDK with the server's URL. A test can therefore
 * add or overwrite an entry before the view model makes that call, as the initiation-status and
 * end-chat tests do. loadedViewModel waits until the first conversation page has arrived, and the
 * tests check settings, agents, pre-chat fields and list state from that point. Later pages, live
 * stanzas, chat states and network changes are then fed straight into the view model.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import kotlinx.coroutines.runBlocking
import com.evdevex.bolddeskandroidchatSDK.view.ConversationPagingCollector
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.awaitUntil
import com.evdevex.bolddeskandroidchatSDK.enums.ChatStates
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.services.ApiEndpoints
import com.evdevex.bolddeskandroidchatSDK.services.WidgetStorageManager
import com.google.gson.JsonParser
import java.io.StringReader
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xml.sax.InputSource
import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

/** The chat view model against a local server answering the REST calls it makes. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Request body per path, with the query stripped. A later call to the same path overwrites the
     * earlier one, so assertions see only the most recent request.
     */
    private val bodies = ConcurrentHashMap<String, String>()
    /**
     * Status code and body to answer per path. Paths missing from this map get a 404 with an empty
     * body.
     */
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Full request URL per path, kept so that query parameters such as email can be checked after
     * decoding.
     */
    private val urls = ConcurrentHashMap<String, HttpUrl>()

    /**
     * Widget answer. Its form fields list contactName (order 1) and emailId (order 2), the privacy
     * policy and knowledge base are enabled, and chatServer is the value the first test expects
     * ApiEndpoints.SERVER_URL to take.
     */
    private val widget = """{"widgetId":"w1","toJid":"bot@chat.test","api":"http://files/","chatServer":"ws://127.0.0.1:1/ws",
        "language":"en-US","brandName":"B","notificationAudioURL":"","isMultiLanguageEnabled":false,
        "settings":{"chatSettings":{"suggestions":[],"welcomeMessages":[{"id":1,"message":"Welcome"}],"enableSuggestions":false,
          "confirmationMessage":"Thanks","disableInputForSuggestions":false,"stickyButtons":[],
          "preChatFormDetails":{"fields":[{"apiName":"emailId","fieldId":2,"fieldOrder":2},{"apiName":"contactName","fieldId":1,"fieldOrder":1}],
            "preChatFormMessage":"Tell us who you are"}},
          "chatPrivacyPolicySettings":{"enablePrivacyPolicy":true,"privacyPolicyMessage":"p"}},
        "generalSettings":{"allowedFileExtensions":".png","includePoweredBy":true,"uploadFileSize":5},
        "isOffline":false,"isAIEnabled":false,"isKbEnabled":true}"""

    /**
     * One prechat_fields entry in the server's shape. Only the id and apiName vary, and every
     * entry is a default textbox.
     */
    private fun field(id: Int, apiName: String) =
        """{"fieldId":$id,"apiName":"$apiName","labelForAgentPortal":"$apiName","fieldControlName":"textbox","isDefaultField":true}"""

    @Before
    fun start() {
        // Keys are paths without their query string, matching how dispatch strips it.
        answers["/chatsdk-api/v1/widget"] = 200 to widget
        answers["/chatsdk-api/v1/widget/offline_status"] = 200 to """{"isOffline":false,"aiAgentEnabled":false}"""
        answers["/chatsdk-api/v1/agents/online"] = 200 to """[{"displayName":"Ann","id":7}]"""
        // Returns city, which the widget's form does not name, and uses an order that differs from
        // fieldOrder. The preChatFields assertion in the first test relies on both differences.
        answers["/chatwidget-api/widget/v1/w1/prechat_fields"] =
            200 to "[${field(2, "emailId")},${field(9, "city")},${field(1, "contactName")}]"
        // count 3 with only two items leaves hasMoreConversations true after the first page. The
        // token and requesterId here are what the first test expects in storage as token and rId.
        answers["/chatsdk-api/v1/conversations/list"] = 200 to """{"isShowStartNewConversation":true,"requesterId":"42",
            "isRequesterUser":true,"count":3,"conversationList":[{"conversationId":"c1"},{"conversationId":"c2"}],
            "token":{"jid":"42@chat.test","token":"tok","expiresOn":"2099-01-01T00:00:00Z"}}"""
        // Answer to creating a conversation, which the pre-chat submit test reaches.
        answers["/chatsdk-api/v1/conversations"] = 200 to """{"guid":"c9","isOpen":true,"requesterType":1,"requesterId":"42",
            "isAssignedToAIAgent":false,"sessionId":"s1","token":{"jid":"42@chat.test","token":"tok2","expiresOn":"2099-01-01T00:00:00Z"}}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query string is dropped so that calls with parameters still match the map
                // keys.
                val path = request.path!!.substringBefore('?')
                // readUtf8 consumes the recorded body, so it is read once here and kept for later
                // JSON parsing.
                bodies[path] = request.body.readUtf8()
                urls[path] = request.requestUrl!!
                // Unmapped paths fall back to 404 with an empty body, still sent with a JSON
                // content type.
                val (code, body) = answers[path] ?: (404 to "")
                return MockResponse().setResponseCode(code).setBody(body).setHeader("Content-Type", "application/json")
            }
        }
        server.start()
        // trimEnd removes the trailing slash that server.url("/") carries, so the SDK is given a
        // base URL without one.
        BoldDeskChatSDK.configure(context, "app1", server.url("/").toString().trimEnd('/'))
        BoldDeskChatSDK.setPrefillFields(name = "Sam", email = "sam@example.com")
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Blocks until conversationsListResponse is non-null. Tests that change answers for the
     * loading calls do so before calling this.
     */
    private fun loadedViewModel(): ChatViewModel = BoldDeskChatSDK.getOrCreateChatViewModel(context).also { vm ->
        awaitUntil { vm.conversationsListResponse.value != null }
    }

    @Test
    fun loadsSettingsPreChatFieldsAndPagesTheConversationList() {
        val vm = loadedViewModel()

        assertEquals("w1", vm.widgetConfig?.widgetId)
        // Taken from the widget's chatServer value.
        assertEquals("ws://127.0.0.1:1/ws", ApiEndpoints.SERVER_URL)
        assertTrue(vm.isKbEnabled.value)
        assertTrue(vm.canShowPrivacyPolicyNotice.value)
        // 7 is the id of the only agent in the agents/online answer.
        assertEquals(7, vm.systemUserId)
        // only the fields the widget's form names, in its order
        assertEquals(listOf("contactName", "emailId"), vm.preChatFields.map { it.apiName })
        assertEquals(listOf("c1", "c2"), vm.conversationsListResponse.value!!.conversationList.map { it.conversationId })
        assertTrue(vm.hasMoreConversations.value)
        assertEquals("42", vm.xmppServer.requesterId)
        assertEquals("tok", WidgetStorageManager.getSetting(context, "token"))
        assertEquals("42", WidgetStorageManager.getSetting(context, "rId"))

        // Second page answer: the total is still 3 and one more item arrives, so after appending
        // no pages remain.
        answers["/chatsdk-api/v1/conversations/list"] = 200 to """{"count":3,"conversationList":[{"conversationId":"c3"}]}"""
        // The pair given to emit must lead to a list request whose body carries page 2, as checked
        // below.
        runBlocking { ConversationPagingCollector(vm.conversationsListResponse.value!!.conversationList, vm).emit(1 to 2) }
        // Waiting for 3 items shows that the new page was appended to c1 and c2, not swapped in
        // for them.
        awaitUntil { vm.conversationsListResponse.value!!.conversationList.size == 3 }
        assertEquals(2, JsonParser.parseString(bodies["/chatsdk-api/v1/conversations/list"]).asJsonObject["page"].asInt)
        assertFalse(vm.hasMoreConversations.value)
        assertFalse(vm.isLoadingMoreConversations.value)
    }

    @Test
    fun liveStanzaMovesItsConversationToTheTop() {
        val vm = loadedViewModel()
        // The thread names c2, the second list entry, and the sender is an agent JID.
        val stanza = "<message from='useragent_7@chat.test/r' id='m1'><body>Hello</body><thread>c2</thread></message>"
        val element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(stanza))).documentElement

        // Fed directly as a parsed DOM element, without any socket.
        vm.updateConversationListWithLastMessage(element)

        val top = vm.conversationsListResponse.value!!.conversationList.first()
        assertEquals("c2", top.conversationId)
        // lastMessage is expected to keep the stanza's XML, so the check looks for the body
        // element rather than the plain text.
        assertTrue(top.lastMessage!!.message!!.contains("<body>Hello</body>"))
        assertTrue(top.hasUnreadMessage)
    }

    @Test
    fun newConversationIsRefusedWhenTheServerSaysNo() {
        // Registered before loading so the answer exists when the click asks for it.
        answers["/chatsdk-api/v1/conversations/conversation_initiation_status"] = 200 to """{"canStartNew":false}"""
        val vm = loadedViewModel()
        var result: Boolean? = null

        // The string passed in is the error the test expects in notificationState on refusal. The
        // callback receives false.
        vm.handleStartNewConversationClick("not now") { result = it }
        awaitUntil { result != null }

        assertEquals(false, result)
        assertEquals(NotificationType.CustomError("not now"), vm.notificationState.value)
        assertFalse(vm.isBtnLoading.value)
    }

    @Test
    fun preChatFormSubmitCreatesTheConversationWithItsValues() {
        val vm = loadedViewModel()
        vm.resetAndCreateNewConversation()
        var done: Boolean? = null

        // city is not among the widget form's fields, yet the test expects its value in
        // requestedBy.customFields.
        vm.handlePreChatFormSubmit(listOf(
            mapOf("apiName" to "contactName", "value" to "Kim", "message" to "Kim"),
            mapOf("apiName" to "emailId", "value" to "kim@example.com", "message" to "kim@example.com"),
            mapOf("apiName" to "city", "value" to "Oslo", "message" to "Oslo")
        )) { done = it }
        // Waits for both the callback and agentInfo on the last message, the two things checked
        // below.
        awaitUntil { done != null && vm.messages.last().agentInfo != null }

        assertEquals(true, done)
        val request = JsonParser.parseString(bodies["/chatsdk-api/v1/conversations"]).asJsonObject
        assertEquals("kim@example.com", request["requestedBy"].asJsonObject["email"].asString)
        assertEquals("Oslo", request["requestedBy"].asJsonObject["customFields"].asJsonObject["city"].asString)
        // formMessageId must match the id of the form message held locally.
        assertEquals(vm.messages.last().id, request["formMessageId"].asString)
        assertEquals("Tell us who you are", vm.messages.last().text)
        // Ann comes from the agents/online answer.
        assertEquals("Ann", vm.messages.last().agentInfo!!.displayName)
        assertFalse(vm.showPreChatForm.value)
    }

    @Test
    fun endChatFailureShowsAnErrorAndHidesTheSpinner() {
        // A 500 answer, which the test expects to surface as SomethingWentWrong.
        answers["/chatsdk-api/v1/conversations/end_chat"] = 500 to "{}"
        val vm = loadedViewModel()
        // Set directly so that end_chat has a conversation id to send.
        vm.xmppServer.conversationID = "c1"

        vm.handleEndChat()
        // Requiring the recorded body keeps the wait from ending before the call is made, while
        // the spinner may not yet be on.
        awaitUntil { bodies.containsKey("/chatsdk-api/v1/conversations/end_chat") && !vm.showSpinner.value }

        assertEquals("c1", JsonParser.parseString(bodies["/chatsdk-api/v1/conversations/end_chat"]).asJsonObject["conversationId"].asString)
        assertEquals(NotificationType.SomethingWentWrong, vm.notificationState.value)
    }

    @Test
    fun authTokenRefreshStoresTheNewTokenAndItsExpiry() {
        // Expires 600 seconds from now. The 9..10 range expected from calculateTokenExpiry below
        // fits a count of whole minutes, with slack for time passing.
        val expiresOn = Instant.now().plusSeconds(600).toString()
        answers["/chatsdk-api/v1/server/auth_token"] = 200 to """{"jid":"42@chat.test","token":"fresh","expiresOn":"$expiresOn"}"""
        // An email with a plus sign, which must survive as-is in the auth_token query parameter.
        BoldDeskChatSDK.setPrefillFields(name = "Sam", email = "sam+chat@example.com")
        val vm = loadedViewModel()
        var ok: Boolean? = null

        // The suspend call runs under runBlocking on a new thread that is joined before the
        // asserts, so ok is set by then.
        Thread { ok = kotlinx.coroutines.runBlocking { vm.updateAuthToken("42", "w1", "c1") } }.apply { start(); join() }

        assertEquals(true, ok)
        assertEquals("sam+chat@example.com", urls["/chatsdk-api/v1/server/auth_token"]!!.queryParameter("email"))
        assertEquals("fresh", vm.xmppServer.authToken)
        assertEquals(expiresOn, WidgetStorageManager.getSetting(context, "tokenExpiry"))
        assertTrue(vm.calculateTokenExpiry(expiresOn) in 9..10)
    }

    @Test
    fun chatStatesAndNetworkChangesDriveTheIndicators() {
        val vm = loadedViewModel()
        // Wraps each chat state in a Message from an agent and hands it to the view model.
        fun state(s: ChatStates) = vm.handleChatStateMessages(Message(userType = UserType.Agent, chatState = s))

        state(ChatStates.Composing)
        assertTrue(vm.isAgentTyping.value)
        state(ChatStates.TypingStopped)
        assertFalse(vm.isAgentTyping.value)
        state(ChatStates.Thinking)
        // Thinking is expected to set the AI-thinking flag and also disable the message footer.
        assertTrue(vm.isAiAgentThinking.value && vm.isMsgFooterDisabled.value)
        // The footer is forced on so that Closed can be seen turning it off.
        vm.canShowMsgFooter.value = true
        state(ChatStates.Closed)
        assertTrue(vm.isConvClosed.value)
        assertFalse(vm.canShowMsgFooter.value)

        // Set to true first so that the change to offline can be observed.
        vm.isOnline.value = true
        vm.onNetworkChange(false)
        // The offline change is awaited, unlike the chat states above, which are read at once.
        awaitUntil { !vm.isOnline.value }
        assertEquals(NotificationType.Offline, vm.notificationState.value)
    }
}
