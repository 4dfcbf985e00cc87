/*
 * Lists the HTTP verbs ApiService passes to HttpClientService.makeApiCall.
 */
package com.evdevex.bolddeskandroidchatSDK.services

enum class HttpMethod {
	GET,
	POST,
	PUT,
	DELETE
}
