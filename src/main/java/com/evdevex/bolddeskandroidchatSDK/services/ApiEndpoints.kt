/*
 * Builds the request URLs for the chat SDK's server calls as plain strings, reading the shared
 * base, culture and version on every call. configureEndpoints must run before any builder, because
 * each URL starts from base, and until it is set URLs begin with the bare path. Most builders go
 * through the chatsdk-api prefix, while prechat, transcript and knowledge-base URLs use the
 * chatwidget-api or sdk-api paths. Query values are joined as given, except the knowledge-base
 * search text, the email, the user token and the scheduling link, which pass through Uri.encode.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import android.net.Uri

object ApiEndpoints {

    private const val VERSION = "v1"
    /**
     * Mutable and shared: changing it affects every later URL that appends a culture parameter.
     */
    var culture: String = "en-US"
    /**
     * Only configureEndpoints can write this, so every builder sees the same configured host.
     */
    var base: String = ""
        private set
    var SERVER_URL: String = ""

    val BASE_URL: String
        get() = base

    fun configureEndpoints(newBase: String) {
        this.base = newBase
    }

    /**
     * Computed on each read, so a later configureEndpoints call changes all later URLs. For
     * example, base "B" gives "B/chatsdk-api/v1/".
     */
    private val API: String
        get() = "${base}/chatsdk-api/$VERSION/"

    fun createConversation(): String {
        return API + "conversations?culture=${culture}"
    }

    fun getVersion(time: Long): String {
        return API + "server/version?time=${time}"
    }

    fun getToken(
        requesterId: String,
        widgetId: String,
        requesterType: Int,
        conversationId: String,
        sessionId: String,
        appToken: String,
        email: String? = null,
        userToken: String? = null
    ): String {
        // Null and blank email or userToken add nothing, so an empty "&email=" or "&userToken="
        // parameter is never sent.
        return "${API}server/auth_token?requesterId=" + requesterId + "&WidgetId=" + widgetId + "&requesterType=" + requesterType + "&conversationId=" + conversationId + "&sessionId=" + sessionId + "&AppToken=" + appToken +
                (email?.let { if(it.isNotBlank()) "&email=${Uri.encode(it)}" else "" } ?: "") + (userToken?.let { if(it.isNotBlank()) "&userToken=${Uri.encode(it)}" else "" } ?: "")
    }

    fun uploadAttachment(): String {
        return API + "attachment"
    }

    fun uploadInlineImage(): String {
        return API + "attachment/inline"
    }

    /**
     * The parameter shadows the property, so a caller can request another culture for this call
     * without changing the shared one.
     */
    fun getWidgetSettings(appToken: String, culture: String = this.culture): String {
        return API + "widget?appToken=" + appToken + "&culture=" + culture
    }

    fun getOnlineAgents(appToken: String): String {
        return API + "agents/online?appToken=" + appToken
    }

    fun getAgentInfo(agentId: Int, appToken: String): String {
        return "${API}agents/${agentId}?AppToken=" + appToken
    }

    fun getConversationStatusInfo(conversationId: String): String {
        return "${API}conversations/${conversationId}/state"
    }

    fun getLastMsgAgentDetails(conversationId: String): String {
        return "${API}agents/assigned/${conversationId}"
    }

    fun getDropdownOptions(conversationId: String, apiName: String): String {
        return "${API}conversations/${conversationId}/collection/${apiName}/field-options"
    }

    /**
     * Builds the query only from values that are present. With no value the result is
     * "…/conversations/end_chat", and with "x" it is "…/conversations/end_chat?aiResponseValue=x".
     */
    fun endChat(aiResponseValue : String? = null): String {
        val queryParams = mutableListOf<String>().apply {
            aiResponseValue?.let { add("aiResponseValue=$it") }
        }.joinToString("&").let { if (it.isBlank()) "" else "?$it" }
        return "${API}conversations/end_chat$queryParams"
    }

    fun getCanSendMessage(conversationId: String): String {
        return "${API}conversations/${conversationId}/can_send_message"
    }

    fun sendEmailTranscript(): String {
        return "${API}conversations/email_transcript"
    }

    fun getOfflineStatus(appToken: String): String {
        return API + "widget/offline_status?appToken=" + appToken
    }

    fun scheduleEvent(conversationId: String, scheduleEventURL: String): String {
        return "${API}conversations/schedule_event?conversationId=" + conversationId + "&scheduleEventURL=" + Uri.encode(scheduleEventURL)
    }

    fun getPrechatFields(widgetId: String): String {
        // The version segment comes after "widget" here, unlike the chatsdk-api layout, so this
        // URL cannot be built from API.
        return "${base}/chatwidget-api/widget/$VERSION/${widgetId}/prechat_fields?culture=$culture"
    }

    fun getConversationsList(): String {
        return "${API}conversations/list?culture=${culture}"
    }

    fun getPrechatFieldDependencies(): String {
        return "${base}/chatwidget-api/$VERSION/conversations/field_dependency?culture=$culture"
    }

    fun deleteDeviceToken(deviceToken: String): String {
        return "${API}widget/device_token?deviceToken=" + deviceToken
    }

    fun updateDeviceToken(): String {
        return "${API}widget/device_token"
    }

    fun getConversationInitiationStatus(): String {
        return "${API}conversations/conversation_initiation_status?culture=$culture"
    }

    fun getConversationDetails(conversationId: String): String {
        return "${API}conversations/details?conversationId=" + conversationId
    }

    //KB Methods
    //build url for getCategoryList
    fun getKbCategories(
        appToken: String,
        requiresCounts: Boolean = true,
        page: Int = 1,
        perPage: Int = 4,
        isChatWidgetRequest: Boolean = true
    ): String {
        // Uses the fixed "v1" sdk-api path rather than VERSION. With the defaults the query asks
        // for page 1 with 4 categories.
        var url = base + "/sdk-api/v1/" + appToken + "/categories/"
        url += "?requiresCounts=" + requiresCounts
        url += "&page=" + page
        url += "&perPage=" + perPage
        url += "&isChatWidgetRequest=" + isChatWidgetRequest
        return url
    }

// To get section & article list
    fun getSectionArticleList(
        appToken: String,
        categoryId: Int? = null,
        sectionId: Int? = null,
        searchText: String? = null,
        requiresCounts: Boolean = true,
        page: Int = 1,
        perPage: Int = 999,
        isChatWidgetRequest: Boolean = true
    ): String {
        // Each optional filter is added only when present, and each part ends with "&" except the
        // last. For example, categoryId 3 with no section or search gives
        // "categoryid=3&requiresCounts=true&page=1&perPage=999&isChatWidgetRequest=true".
        val params = buildString {
            categoryId?.let { append("categoryid=$it&") }
            sectionId?.let { append("sectionid=$it&") }
            // Null and blank search text are both skipped, so no empty searchtext parameter
            // appears.
            if (!searchText.isNullOrBlank()) {
                append("searchtext=${Uri.encode(searchText)}&")
            }
            append("requiresCounts=$requiresCounts&")
            append("page=$page&")
            append("perPage=$perPage&")
            append("isChatWidgetRequest=$isChatWidgetRequest")
        }
        return "$base/sdk-api/v1/$appToken/section_article/list?$params"
    }

    // KB search method
    fun searchKbArticles(
        appToken: String,
        query: String,
        page: Int = 1,
        perPage: Int = 999,
        isChatWidgetRequest: Boolean = true
    ): String {
        // The query becomes a path segment, so it is encoded first. Unlike the other KB builders,
        // requiresCounts is always true here.
        val encodedQuery = Uri.encode(query)

        var url = base + "/sdk-api/v1/" + appToken + "/search/" + encodedQuery
        url += "?requiresCounts=true"
        url += "&page=" + page
        url += "&perPage=" + perPage
        url += "&isChatWidgetRequest=" + isChatWidgetRequest
        return url
    }

    fun getDownloadTranscript(conversationId: String, appToken: String, requesterId: String): String {
        // The appToken argument is sent as the widgetId query parameter.
        return  base + "/chatwidget-api/$VERSION/conversations/" + conversationId + "/download_transcript?widgetId=" + appToken + "&requesterId=" + requesterId
    }
}
