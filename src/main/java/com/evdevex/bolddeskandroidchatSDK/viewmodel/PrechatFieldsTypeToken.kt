/*
 * Captures List<PreChatFormField> as a runtime type so Gson can parse a list of form fields.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.google.gson.reflect.TypeToken
import com.evdevex.bolddeskandroidchatSDK.models.PreChatFormField

internal class PrechatFieldsTypeToken : TypeToken<List<PreChatFormField>>()
