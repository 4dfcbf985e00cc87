/*
 * Names the AI response buttons, each keyed by a string id.
 */
package com.evdevex.bolddeskandroidchatSDK.models

enum class AIResponseButtonEnum (val id: String){
    ThatHelped("1"),
    TalkToPerson("2"),
    ContactUs("3");

    companion object {
        /**
         * Null or unmatched ids give null.
         */
        fun fromId(id: String?): AIResponseButtonEnum? {
            return entries.find { it.id == id }
        }
    }
}
