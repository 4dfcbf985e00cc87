package com.evdevex.bolddeskandroidchatSDK.common

/**
 * Shared values of the SDK: the colors the host app set through applyTheme (an empty string means
 * no override) and the default date range of the date pickers.
 */
object Constants {
    var appBarColor: String = ""
    var accentColor: String = ""
    var backgroundColor: String = ""
    var stickyButtonColor: String = ""

    /**
     * Lower and upper bound, as ISO strings, of the "date" and "datetime" pickers when the form
     * gives none.
     */
    val MIN_MAX_DATE_RANGE: Map<String, List<String>> = mapOf(
        "date" to listOf("1900-01-01", "2099-12-31"),
        "datetime" to listOf("1900-01-01T00:00", "2099-12-31T23:59")
    )
}
