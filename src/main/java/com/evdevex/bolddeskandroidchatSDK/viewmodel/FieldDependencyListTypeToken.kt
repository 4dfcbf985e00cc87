package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.google.gson.reflect.TypeToken
import com.evdevex.bolddeskandroidchatSDK.models.FieldDependency

// Gson type token for deserializing a list of field dependencies
internal class FieldDependencyListTypeToken : TypeToken<List<FieldDependency>>()
