/*
 * Names a set of icon glyphs as one-character strings so callers can draw an icon as ordinary
 * text. Every value sits in the Unicode Private Use Area, which has no standard glyph, so a name
 * only shows its icon when drawn with a font that maps that code point.
 */
package com.evdevex.bolddeskandroidchatSDK.ui

/**
 * A singleton holding only compile-time constants; const values are inlined at each use site, so
 * changing a code point requires rebuilding every caller.
 */
object CustomIcons {
  /**
   * Code points run consecutively from E800 here to E874 at the end, one per name with no gaps or
   * repeats.
   */
  const val ARROW_LEFT: String = "\uE800"
  /**
   * Each value is a single UTF-16 unit, so the string's length is 1 and it can be joined with
   * other text without splitting a surrogate pair.
   */
  const val CLOSE: String = "\uE801"
  const val JPG: String = "\uE802"
  const val CLOCK: String = "\uE803"
  const val MORE_VERTICAL_DOT: String = "\uE804"
  const val CIRCLE: String = "\uE805"
  const val TRASH: String = "\uE806"
  /**
   * SEND_HORIZONTAL, SEND and SEND_FILL hold three separate code points, so each picks whichever
   * glyph the font assigns there.
   */
  const val SEND_HORIZONTAL: String = "\uE807"
  const val SMILE: String = "\uE808"
  const val MAIL: String = "\uE809"
  const val CHAT_FILLED: String = "\uE80A"
  const val WARNING: String = "\uE80B"
  const val REFRESH: String = "\uE80C"
  const val EMOJI: String = "\uE80D"
  const val SYMBOLS: String = "\uE80E"
  const val ANIMALS: String = "\uE80F"
  const val TRAVEL_AND_PLACES: String = "\uE810"
  const val FOOD_AND_DRINKS: String = "\uE811"
  const val OBJECTS: String = "\uE812"
  const val ACTIVITIES: String = "\uE813"
  const val CHEVRON_DOWN: String = "\uE814"
  /**
   * BOLDDESK at E815 and BOLD_DESK_LOGO at E84D are different code points, so swapping the names
   * swaps the drawn glyph.
   */
  const val BOLDDESK: String = "\uE815"
  const val DOWNLOAD_CLOUD: String = "\uE816"
  const val UPLOAD_CLOUD: String = "\uE817"
  const val CHEVRON_LEFT: String = "\uE818"
  const val CHEVRON_RIGHT: String = "\uE819"
  const val ARROW_NARROW_UP: String = "\uE81A"
  const val ARROW_NARROW_DOWN: String = "\uE81B"
  /**
   * REFRESH_01 is distinct from REFRESH at E80C.
   */
  const val REFRESH_01: String = "\uE81C"
  const val NOTIFICATION_OFF: String = "\uE81D"
  const val LOG_OUT: String = "\uE81E"
  const val NOTIFICATION: String = "\uE81F"
  /**
   * CHEVRON_DOWN_DOUBLE at E820 is a separate code point from CHEVRON_DOWN at E814.
   */
  const val CHEVRON_DOWN_DOUBLE: String = "\uE820"
  const val USER_REMOVE: String = "\uE821"
  const val USER_ADD: String = "\uE822"
  const val PEOPLE_ADD: String = "\uE823"
  const val PEOPLE_REMOVE: String = "\uE824"
  const val PEOPLE_EDIT: String = "\uE825"
  const val USER_EDIT: String = "\uE826"
  const val SEND: String = "\uE827"
  const val COPY: String = "\uE828"
  const val CAMERA: String = "\uE829"
  const val IMAGE_FAILED: String = "\uE82A"
  const val ARROW_UP_LEFT: String = "\uE82B"
  const val AI_STAR: String = "\uE82C"
  const val TAG: String = "\uE82D"
  const val KB_BOOK: String = "\uE82E"
  const val CONFIGURATION: String = "\uE82F"
  const val CHATBOT: String = "\uE830"
  const val MOVE_TOOL: String = "\uE831"
  const val LAUNCHER: String = "\uE832"
  const val CUSTOMIZATION_TOOL: String = "\uE833"
  const val CUSTOMIZE: String = "\uE834"
  const val CODE_BLOCK: String = "\uE835"
  const val SCHEDULE_TICKET: String = "\uE836"
  const val CHATBOT_AVATAR: String = "\uE837"
  const val CONVERSATION_REOPEN: String = "\uE838"
  const val ADD_FIELD: String = "\uE839"
  const val SENTIMENT_DETECTION: String = "\uE83A"
  const val KB_FILL: String = "\uE83B"
  const val USERS: String = "\uE83C"
  const val COMMENT_PLUS: String = "\uE83D"
  const val NOTIFICATION_DOT: String = "\uE83E"
  const val CONVERSATION_SETTINGS: String = "\uE83F"
  const val SECURITY: String = "\uE840"
  const val MAKE: String = "\uE841"
  const val AI_PREDICT: String = "\uE842"
  const val NEW_CONVERSATION: String = "\uE843"
  const val CIRCLE_HELP_FILL: String = "\uE844"
  const val FOLDER: String = "\uE845"
  const val HOME_FILL: String = "\uE846"
  const val ARROW_RIGHT_UP: String = "\uE847"
  const val MESSAGE: String = "\uE848"
  const val PHONE: String = "\uE849"
  const val LINK: String = "\uE84A"
  const val FILE_TEXT: String = "\uE84B"
  const val CHEVRON_UP: String = "\uE84C"
  const val BOLD_DESK_LOGO: String = "\uE84D"
  const val DOUBLE_TICK: String = "\uE84E"
  const val CIRCLE_CHECK: String = "\uE84F"
  const val ALERT_CIRCLE: String = "\uE850"
  const val ATTACHMENT_1: String = "\uE851"
  const val INFO_CIRCLE: String = "\uE852"
  /**
   * UPLOAD_CLOUD_2 does not alias UPLOAD_CLOUD at E817; it has its own code point.
   */
  const val UPLOAD_CLOUD_2: String = "\uE853"
  const val TICK: String = "\uE854"
  const val ARTICLE: String = "\uE855"
  const val SEARCH: String = "\uE856"
  const val NEW_TAB: String = "\uE857"
  const val HOME: String = "\uE858"
  const val MINIMIZE: String = "\uE859"
  const val MAXIMIZE: String = "\uE85A"
  const val THUMBS_UP: String = "\uE85B"
  const val THUMBS_DOWN: String = "\uE85C"
  const val SEND_FILL: String = "\uE85D"
  const val EDIT: String = "\uE85E"
  const val CHAT: String = "\uE85F"
  const val END_CHAT: String = "\uE860"
  const val FILE_ATTACHMENT: String = "\uE861"
  const val CALENDAR: String = "\uE862"
  const val DATE_TIME: String = "\uE863"
  const val DOWNLOAD: String = "\uE864"
  const val BRANDING_BADGE: String = "\uE865"
  const val TRUSTED_DOMAINS: String = "\uE866"
  const val PRIVACY_POLICY: String = "\uE867"
  const val CONVERSATION: String = "\uE868"
  const val FEATURE_SETTING: String = "\uE869"
  const val BUSINESS: String = "\uE86A"
  const val CIRCLE_ARROW_IN: String = "\uE86B"
  const val CIRCLE_ARROW_OUT: String = "\uE86C"
  const val CHAT_WIDGET: String = "\uE86D"
  const val MESSAGE_CIRCLE: String = "\uE86E"
  const val HELP_CIRCLE: String = "\uE86F"
  const val TEAMS: String = "\uE870"
  const val ZOOM: String = "\uE871"
  const val G_MEET: String = "\uE872"
  const val SALESFORCE: String = "\uE873"
  /**
   * CALENDLY ends the range at E874, so a new name would continue at E875 and only renders if the
   * font maps that code point too. Reusing a value already taken would make two names draw the
   * same glyph.
   */
  const val CALENDLY: String = "\uE874"
}
