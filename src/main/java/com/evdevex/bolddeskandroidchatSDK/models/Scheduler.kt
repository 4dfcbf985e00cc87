package com.evdevex.bolddeskandroidchatSDK.models

// Data models
data class Scheduler(
    var buttonText: String,
    var calendlyUrl: String
)
