/*
 * Holds one error entry: the affected field, its message and type.
 */
package com.evdevex.bolddeskandroidchatSDK.services

data class ErrorDetail(
	var field: String,
	var errorMessage: String,
	var errorType: String
)
