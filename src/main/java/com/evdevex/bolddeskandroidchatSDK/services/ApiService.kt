/*
 * Wraps each backend operation the chat SDK uses in a suspend method that builds a URL through
 * ApiEndpoints and passes it to HttpClientService, returning that APIResponse unchanged. Request
 * objects are turned into a Gson JSON tree by the shared gson instance and sent as the body of
 * POST or PUT calls, while most GET, DELETE and token calls carry everything in the URL. File
 * uploads go through makeMultipartCall with one file part and several text form parts instead. The
 * class keeps no state besides the Gson instance, so its methods can be called in any order from
 * any coroutine. downloadTranscript is the only method that skips HttpClientService and runs its
 * own OkHttp call.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evdevex.bolddeskandroidchatSDK.models.ConversationRequest
import com.evdevex.bolddeskandroidchatSDK.models.ConversationStatusRequest
import com.evdevex.bolddeskandroidchatSDK.models.ConversationsListRequest
import com.evdevex.bolddeskandroidchatSDK.models.EmailTranscriptPayload
import com.evdevex.bolddeskandroidchatSDK.models.EndChatPayload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Service class for handling API calls to the BoldDesk backend.
 * Provides suspend functions for various operations like checking widget settings,
 * fetching conversations, and creating new conversations.
 */
class ApiService {
    /**
     * A single Gson instance is reused by every method that serializes a request; Gson holds no
     * per-call state, so sharing it across concurrent coroutines is fine.
     */
    private val gson = Gson()

    /**
     * Retrieves widget settings from the BoldDesk backend.
     * @param appToken The application token.
     * @param culture The culture string.
     * @return APIResponse.
     */
    suspend fun getWidgetSettings(appToken: String, culture: String): APIResponse {
        val endpoint = ApiEndpoints.getWidgetSettings(appToken, culture)
        // The culture string only shapes the URL, so this is a bodyless GET whose response is
        // returned as is.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Fetches the list of conversations.
     * @param request The request object describing which conversations to fetch.
     * @return APIResponse.
     */
    suspend fun fetchConversationsList(request: ConversationsListRequest): APIResponse {
        val endpoint = ApiEndpoints.getConversationsList()
        // toJsonTree builds a JsonElement from the request's fields, and the default Gson
        // configuration leaves out fields that are null, so unset optional values are absent from
        // the body rather than sent as null.
        val jsonBody = gson.toJsonTree(request)
        return HttpClientService.makeApiCall(endpoint, HttpMethod.POST, jsonBody)
    }

    /**
     * Retrieves the list of online agents.
     * @param appToken The application token.
     * @return APIResponse.
     */
    suspend fun getOnlineAgents(appToken: String): APIResponse {
        val endpoint = ApiEndpoints.getOnlineAgents(appToken)
        // The app token travels only in the URL built by ApiEndpoints, so the GET has no body.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Creates a new conversation.
     *
     * @param request The request object containing all conversation details.
     * @return APIResponse.
     */
    suspend fun createNewConversation(request: ConversationRequest): APIResponse {
        val endpoint = ApiEndpoints.createConversation()
        val jsonBody = gson.toJsonTree(request)
        // Same serialize-then-POST pattern as fetchConversationsList; the ConversationRequest's
        // field names become the JSON keys the backend receives.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.POST, jsonBody)
    }

    /**
     * Retrieves the live server version.
     * @param time Cache buster timestamp.
     * @return APIResponse
     */
    suspend fun getServerVersion(time: Long = System.currentTimeMillis()): APIResponse {
        // The default argument is evaluated on every call, so each request gets a fresh
        // millisecond value unless the caller passes a fixed one.
        val endpoint = ApiEndpoints.getVersion(time)
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Updates the authentication token.
     *
     * @param requesterId The requester ID.
     * @param requesterType The requester type.
     * @param conversationId The conversation ID.
     * @param widgetId The widget ID.
     * @param sessionId The session ID.
     * @param appToken The application token.
     * @param email The email address (optional).
     * @param userToken The user token (optional).
     * @return APIResponse.
     */
    suspend fun updateAuthToken(
        requesterId: String,
        requesterType: Int,
        conversationId: String,
        widgetId: String,
        sessionId: String,
        appToken: String,
        email: String? = null,
        userToken: String? = null
    ): APIResponse {
        // ApiEndpoints.getToken takes widgetId before requesterType, which is the reverse of this
        // method's own parameter order, so both call sites must be kept in step if either
        // signature changes.
        val endpoint = ApiEndpoints.getToken(requesterId,
            widgetId,
            requesterType,
            conversationId,
            sessionId,
            appToken,
            email,
            userToken)
        // The POST has no body, because every token parameter, including the optional email and
        // userToken, has already been put into the endpoint.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.POST)
    }

    /**
     * Uploads a file to the server. Supports both regular attachments and inline images.
     *
     * @param conversationId The ID of the conversation.
     * @param requesterId The ID of the requester.
     * @param appToken The application token.
     * @param requesterType The type of the requester.
     * @param file The file to upload.
     * @param isImage Whether the file is an inline image. Defaults to false.
     * @param isWorkFlow Whether the upload belongs to a workflow request.
     * @return APIResponse The response from the server.
     */
    suspend fun uploadFile(
        conversationId: String,
        requesterId: String,
        appToken: String,
        requesterType: String,
        file: File,
        isImage: Boolean = false,
        isWorkFlow: Boolean
    ): APIResponse {
        // The flag is appended as a literal query string, for example isImage = true and
        // isWorkFlow = false give the inline-image URL followed by "?isWorkflowRequest=false".
        // Appending with "?" requires that the base URL from ApiEndpoints has no query string of
        // its own.
        val endpoint = if (isImage) {
            "${ApiEndpoints.uploadInlineImage()}?isWorkflowRequest=${isWorkFlow}"
        } else {
            "${ApiEndpoints.uploadAttachment()}?isWorkflowRequest=${isWorkFlow}"
        }

        // Prepare file part
        val requestFile = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        // The file's own name is sent as the multipart filename, so the server sees the local
        // name, extension included.
        // asRequestBody reads the file only when OkHttp writes the request, so the file must still
        // exist and be readable until makeMultipartCall has sent it. The form field name
        // "uploadFiles" is what the server binds the file to.
        val filePart = MultipartBody.Part.createFormData("uploadFiles", file.name, requestFile)

        // Prepare form parts
        val formParts = mapOf<String, RequestBody>(
            "conversationId" to conversationId.toRequestBody("text/plain".toMediaTypeOrNull()),
            "requesterId" to requesterId.toRequestBody("text/plain".toMediaTypeOrNull()),
            "AppToken" to appToken.toRequestBody("text/plain".toMediaTypeOrNull()),
            "requesterType" to requesterType.toRequestBody("text/plain".toMediaTypeOrNull())
        )

        // The form keys are sent exactly as written, including the capitalised "AppToken", and
        // each value is a text/plain part. requesterType arrives here as a String, unlike the Int
        // that updateAuthToken takes.
        return HttpClientService.makeMultipartCall(
            endpoint = endpoint,
            formParts = formParts,
            filePart = filePart
        )
    }

    /**
     * Retrieves agent information based on agent ID.
     * @param agentId The agent ID.
     * @param appToken The API token.
     * @return APIResponse.
     */
    suspend fun fetchAgentInfo(agentId: Int, appToken: String): APIResponse {
        val endpoint = ApiEndpoints.getAgentInfo(agentId, appToken)
        // The numeric agentId is placed into the URL by ApiEndpoints, and the GET has no body.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Get conversation status information.
     *
     * @param conversationId The conversation ID.
     * @return APIResponse.
     */
    suspend fun getConversationStatusInfo(conversationId: String): APIResponse {
        val endpoint = ApiEndpoints.getConversationStatusInfo(conversationId)
        // The status lookup is a bodyless GET that depends only on the conversation ID.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Retrieves agent details from the last message of a conversation.
     *
     * @param conversationId The conversation ID.
     * @return APIResponse.
     */
    suspend fun getLastMsgAgentDetails(conversationId: String): APIResponse {
        val endpoint = ApiEndpoints.getLastMsgAgentDetails(conversationId)
        // Like getConversationStatusInfo, this sends only the conversation ID through the endpoint
        // URL.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Sends a workflow-related request to the specified API URL using a GET call.
     *
     * This function is used to fetch dropdown options dynamically for a workflow.
     * It uses a shared HTTP client service to execute the call and returns an `APIResponse`.
     *
     * @param apiUrl The complete URL to which the GET request should be sent.
     * @return An `APIResponse` containing the result of the workflow request.
     */
    suspend fun getWorkflowDropdownOptionsByUrl(apiUrl: String): APIResponse {
        // The URL is used exactly as given, without going through ApiEndpoints, so the caller must
        // pass a complete, absolute address.
        return HttpClientService.makeApiCall(apiUrl, HttpMethod.GET)
    }

    /**
     * Ends a chat session.
     *
     * @param payload The payload containing chat end details.
     * @param aiResponseValue Optional AI response value passed to the endpoint.
     * @return APIResponse.
     */
    suspend fun endChat(payload: EndChatPayload,aiResponseValue : String?=null): APIResponse {
        // aiResponseValue only changes the endpoint URL and defaults to null. The payload itself
        // is serialized separately and sent as the PUT body.
        val endpoint = ApiEndpoints.endChat(aiResponseValue)
        val jsonBody = gson.toJsonTree(payload)
        return HttpClientService.makeApiCall(endpoint, HttpMethod.PUT, jsonBody)
    }

    /**
     * Checks if the user can send a message in the current conversation.
     *
     * @param conversationId The conversation ID.
     * @return APIResponse.
     */
    suspend fun getCanSendMessage(conversationId: String): APIResponse {
        val endpoint = ApiEndpoints.getCanSendMessage(conversationId)
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Sends an email transcript to a specified address.
     *
     * @param payload The payload containing transcript details.
     * @return APIResponse.
     */
    suspend fun sendEmailTranscript(payload: EmailTranscriptPayload): APIResponse {
        val endpoint = ApiEndpoints.sendEmailTranscript()
        val jsonBody = gson.toJsonTree(payload)
        // The transcript request is a PUT with the serialized payload, following the same pattern
        // as endChat.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.PUT, jsonBody)
    }

    /**
     * Checks if the chat is currently in offline mode.
     *
     * @param appToken The application token.
     * @return APIResponse.
     */
    suspend fun getOfflineStatus(appToken: String): APIResponse {
        val endpoint = ApiEndpoints.getOfflineStatus(appToken)
        // The offline check is a bodyless GET keyed only by the app token.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Schedules an event for a conversation.
     *
     * @param conversationId The conversation ID.
     * @param scheduleEventURL The URL or data for scheduling the event.
     * @return APIResponse.
     */
    suspend fun scheduleEvent(conversationId: String, scheduleEventURL: String): APIResponse {
        val endpoint = ApiEndpoints.scheduleEvent(conversationId, scheduleEventURL)
        // The scheduling URL is handed to ApiEndpoints together with the conversation ID and ends
        // up in the GET request's URL, not in a body.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Fetches prechat fields for the widget.
     *
     * @param widgetId The widget ID.
     * @return APIResponse containing the list of prechat fields.
     */
    suspend fun getPrechatFields(widgetId: String): APIResponse {
        val endpoint = ApiEndpoints.getPrechatFields(widgetId)
        // The prechat field list is requested with a bodyless GET that depends only on the widget
        // ID.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Fetches prechat field dependencies for the widget.
     *
     * @return APIResponse containing the list of dependencies.
     */
    suspend fun getPrechatFieldDependencies(): APIResponse {
        val endpoint = ApiEndpoints.getPrechatFieldDependencies()
        // The endpoint takes no arguments, so the dependency list is the same for every call.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Deletes a device token from the server.
     *
     * @param token The device token to delete.
     * @return APIResponse.
     */
    suspend fun deleteDeviceToken(token: String): APIResponse {
        val endpoint = ApiEndpoints.deleteDeviceToken(token)
        // The token is carried in the URL, and the DELETE is sent with no body.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.DELETE)
    }

    /**
     * Updates the device token on the server.
     *
     * @param payload The payload containing the device token details.
     * @return APIResponse.
     */
    suspend fun updateDeviceToken(payload: JsonObject): APIResponse {
        val endpoint = ApiEndpoints.updateDeviceToken()
        // The JsonObject is sent as is, with no Gson conversion, so the caller decides the exact
        // keys and values in the body.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.POST, payload)
    }

    /**
     * Checks if a conversation can be initiated.
     *
     * @param request The request object describing the conversation to check.
     * @return APIResponse.
     */
    suspend fun checkConversationInitiationStatus(request: ConversationStatusRequest): APIResponse {
        val endpoint = ApiEndpoints.getConversationInitiationStatus()
        val jsonBody = gson.toJsonTree(request)
        // The status check is a POST with a serialized body, even though it only reads data.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.POST, jsonBody)
    }

    /**
     * Gets the detailed information of a conversation.
     *
     * @param conversationId The conversation ID.
     * @return APIResponse.
     */
    suspend fun getConversationDetails(conversationId: String): APIResponse {
        val endpoint = ApiEndpoints.getConversationDetails(conversationId)
        // The POST goes out without a body, because the conversation ID is already in the URL.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.POST)
    }

    /**
     * Retrieves knowledge base categories.
     *
     * @param appToken The application token.
     * @param requiresCounts Whether to include counts.
     * @param page The current page number.
     * @param perPage The page size.
     * @param isChatWidgetRequest Whether the request originated from the chat widget.
     * @return APIResponse.
     */
    suspend fun getKbCategories(appToken: String,
                                requiresCounts: Boolean = true,
                                page: Int = 1,
                                perPage: Int = 4,
                                isChatWidgetRequest: Boolean = true): APIResponse {
        // With the defaults, this asks for page 1 with 4 categories per page, including counts,
        // and marks the request as coming from the chat widget.
        val endpoint = ApiEndpoints.getKbCategories(appToken, requiresCounts, page, perPage, isChatWidgetRequest)
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Retrieves knowledge base articles.
     *
     * @param appToken The application token.
     * @param categoryId The category ID.
     * @param sectionId The section ID.
     * @param searchText The search keyword.
     * @param requiresCounts Whether to include counts.
     * @param page The current page number.
     * @param perPage The page size.
     * @param isChatWidgetRequest Whether the request originated from the chat widget.
     * @return APIResponse.
     */
    suspend fun getSectionArticleList(appToken: String,
                                      categoryId: Int? = null,
                                      sectionId: Int? = null,
                                      searchText: String? = null,
                                      requiresCounts: Boolean = true,
                                      page: Int = 1,
                                      perPage: Int = 999,
                                      isChatWidgetRequest: Boolean = true): APIResponse {
        // The category, section and search filters stay null unless the caller sets them. They are
        // passed through unchanged, and the defaults ask for page 1 with up to 999 articles.
        val endpoint = ApiEndpoints.getSectionArticleList(appToken, categoryId, sectionId, searchText, requiresCounts, page, perPage, isChatWidgetRequest)
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Searches knowledge base articles.
     * @param appToken The application token.
     * @param query The search term.
     * @param page The current page number.
     * @param perPage The page size.
     * @param isChatWidgetRequest Whether the request originated from the chat widget.
     * @return APIResponse.
     */
    suspend fun searchKbArticles(
        appToken: String,
        query: String,
        page: Int = 1,
        perPage: Int = 999,
        isChatWidgetRequest: Boolean = true
    ): APIResponse {
        val endpoint = ApiEndpoints.searchKbArticles(
            appToken,
            query,
            page,
            perPage,
            isChatWidgetRequest
        )
        // The query text is passed to ApiEndpoints as is, which turns it into the URL, and the
        // search is sent as a bodyless GET.
        return HttpClientService.makeApiCall(endpoint, HttpMethod.GET)
    }

    /**
     * Requests a transcript from the specified URL.
     *
     * @param url The URL of the transcript file.
     * @return APIResponse carrying the success flag, status code and Content-Disposition header.
     */
    suspend fun downloadTranscript(url: String): APIResponse {
        // execute() blocks the thread, so the call is moved onto the IO dispatcher to keep the
        // caller's thread, such as the main thread, free.
        return withContext(Dispatchers.IO) {
            try {
                // A new OkHttpClient is built for every call instead of going through
                // HttpClientService, so this request does not share that service's client setup.
                val client = okhttp3.OkHttpClient()
                val request = okhttp3.Request.Builder().url(url).get().build()
                // The call waits for the status line and headers, and the response body is never
                // read here; use closes it.
                val response = client.newCall(request).execute()
                
                // The success flag, HTTP code and Content-Disposition header (the file name) are
                // returned. For example, a 404 gives success = false with statusCode 404, and the
                // transcript content is not passed back.
                response.use {
                    APIResponse(
                        isSuccess = response.isSuccessful,
                        data = response.header("Content-Disposition"),
                        statusCode = response.code
                    )
                }
            } catch (e: Exception) {
                // Any thrown exception, such as a network failure or an invalid URL rejected by
                // Request.Builder.url, becomes success = false with statusCode 0. Callers can
                // therefore tell a transport failure from an HTTP error code.
                APIResponse(
                    isSuccess = false,
                    message = e.toString(),
                    statusCode = 0
                )
            }
        }
    }
}
