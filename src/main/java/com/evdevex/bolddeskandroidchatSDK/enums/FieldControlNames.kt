package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the control names of pre-chat form fields (PreChatFormField.fieldControlName).
 */
enum class FieldControlNames(val value: String) {
    CheckBox("checkbox"),
    Date("date"),
    Datetime("datetime"),
    Decimal("decimal"),
    DropDown("dropdown"),
    MultiSelect("multiselect"),
    Numeric("numeric"),
    RadioBtn("radiobutton"),
    Regex("regex"),
    TextArea("textarea"),
    TextBox("textbox"),
    URL("url")
}
