/*
 * Renders a pre-chat form as an agent-style message bubble, draws each visible field with a
 * control chosen by its control name, and submits the collected values. PreChatFormView asks the
 * view model to load the given field list, and once loading has ended and at least one field
 * exists it lays out the agent icon and name, the intro message, an optional email/phone banner,
 * the fields and a Start Chat button. Field values, errors and the processing flag all live in the
 * view model. Each control reads f.text and vm.errorForField and writes back through a vm update
 * call, so recomposition always shows the view model's current state. The button validates, marks
 * processing, builds the payload and passes it to onStartChat, whose completion callback clears
 * processing again.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.enums.FieldControlNames
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.PreChatFormField
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.ResponsiveDeviceInfo
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.LineHeight
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.formFields.DateFieldView
import com.evdevex.bolddeskandroidchatSDK.view.formFields.DateTimeFieldView
import com.evdevex.bolddeskandroidchatSDK.view.formFields.MultiSelectDropdownWidget
import com.evdevex.bolddeskandroidchatSDK.view.formFields.RadioBooleanField
import com.evdevex.bolddeskandroidchatSDK.view.formFields.CheckboxBooleanField
import com.evdevex.bolddeskandroidchatSDK.view.formFields.SingleLineTextField
import com.evdevex.bolddeskandroidchatSDK.view.formFields.NumericTextField
import com.evdevex.bolddeskandroidchatSDK.view.formFields.DecimalTextField
import com.evdevex.bolddeskandroidchatSDK.view.formFields.TextAreaFieldView
import com.evdevex.bolddeskandroidchatSDK.view.formFields.SingleDropdownField
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets
import com.evdevex.bolddeskandroidchatSDK.view.widgets.LastMsgAgentIcon
import com.evdevex.bolddeskandroidchatSDK.viewmodel.PreChatFormViewModel

/**
 * preChatFormMessage is the intro text shown at the top of the bubble. onStartChat receives the
 * built payload plus a completion callback, and the caller must invoke that callback for the
 * button to become usable again.
 */
@Composable
fun PreChatFormView(
    preChatFormMessage: String,
    vm: PreChatFormViewModel,
    onStartChat: (List<Map<String, Any?>>, onComplete: (Boolean) -> Unit) -> Unit,
    preChatFields: List<PreChatFormField>
) {
    // The effect restarts whenever preChatFields changes. The load is skipped while the view model
    // already reports a load in progress, so a restart during loading keeps the earlier list.
    LaunchedEffect(preChatFields) {
        if (!vm.isLoading.value) {
            vm.loadPreChatFields(preChatFields)
        }
    }

    // Nothing at all is drawn while loading or when the loaded field list is empty, so an empty
    // form yields no bubble, no banner and no button.
    if (!vm.isLoading.value && vm.fields.isNotEmpty()) {
        val bubbleShape =
            RoundedCornerShape(topStart = 2.dp, topEnd = 12.dp, bottomStart = 12.dp, bottomEnd = 12.dp)

        // The bubble is capped at a share of the screen width: a 400dp phone gives 400 × 0.75 =
        // 300dp, and an 800dp tablet gives 800 × 0.65 = 520dp.
        val screenWidth = ResponsiveDeviceInfo.screenWidth().dp
        val maxBubbleWidth = if (ResponsiveDeviceInfo.isTablet()) screenWidth * 0.65f else screenWidth * 0.75f

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The possibly null agent is passed straight through, so the icon slot is always
            // composed even when no agent is assigned.
            LastMsgAgentIcon(agent = vm.agent.value)

            // A fixed 12dp gap keeps the bubble column clear of the icon.
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Agent display name, shown only when an agent is assigned
                vm.agent.value?.let { agent ->
                    Text(text = agent.displayName, style = MaterialTheme.typography.labelSmall.copy(color = ColorTheme.textTertiary, fontWeight = FontWeight.W400))
                }

                // This spacer is always present, so the bubble sits 4dp lower even when no agent
                // name is shown above it.
                Spacer(modifier = Modifier.height(4.dp))

                // message bubble
                Column(
                    modifier = Modifier
                        .background(ColorTheme.bgSecondary, bubbleShape)
                        .border(1.dp, ColorTheme.borderSecondary, bubbleShape)
                        .padding(start = 16.dp, end = 12.dp, top = 10.dp, bottom = 12.dp)
                        .widthIn(max = maxBubbleWidth)
                ) {

                    // The caller-supplied intro message is the first line inside the bubble, drawn
                    // above the banner and all fields.
                    Text(
                        text = preChatFormMessage,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = ColorTheme.textSecondary
                        )
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // The info banner appears only when the view model reports that both an email
                    // and a phone field are present.
                    if (vm.bothEmailPhonePresent()) {
                        EmailAndPhoneNumberInfoBanner(modifier = Modifier.padding(top = 2.dp))
                    }

                    // Fields
                    for (f in vm.fields) {
                        // Hidden fields get no spacer, label, control or note, so changing
                        // visibility in the view model removes them from the layout completely.
                        if (!f.isVisible) continue
                        Spacer(modifier = Modifier.height(8.dp))

                        // Checkbox fields skip this label because CheckboxBooleanField receives
                        // f.label and shows it next to the box itself.
                        if (f.fieldControlName != FieldControlNames.CheckBox.value) {
                            val lbl = f.label
                            if (!lbl.isNullOrBlank()) {
                                // Required labels gain a red asterisk after a space: a required
                                // field labelled "Name" renders as "Name *", with only the
                                // asterisk in the error colour. A null or blank label draws no
                                // label row at all, even when the field is required.
                                val isReq = vm.isFieldRequired(f.apiName)
                                val annotation = buildAnnotatedString {
                                    append(lbl)
                                    if (isReq) {
                                        append(" ")
                                        withStyle(SpanStyle(color = ColorTheme.textErrorPrimary)) {
                                            append("*")
                                        }
                                    }
                                }
                                Text(
                                    text = annotation,
                                    modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                                    style = MaterialTheme.typography.labelLarge.copy(
                                        color = ColorTheme.textSecondary,
                                        fontWeight = FontWeight.W400,
                                    )
                                )
                            }
                        }

                        // A field whose apiName is "emailId" gets a single-line text field here
                        // regardless of its control name. The control-name switch below still runs
                        // for the same field afterwards.
                        when (f.apiName) {
                            "emailId" -> {
                                val err = vm.errorForField[f.apiName]
                                SingleLineTextField(
                                    value = f.text,
                                    onValueChange = { vm.updateText(f.apiName, it) },
                                    placeholder = f.placeholder,
                                    isError = !err.isNullOrEmpty(),
                                    errorMessage = err
                                )
                            }
                        }

                        // The control name picks the widget. A name that matches no branch draws
                        // nothing beyond the label and note.
                        when (f.fieldControlName) {
                            FieldControlNames.TextBox.value, FieldControlNames.URL.value, FieldControlNames.Regex.value -> {
                                val err = vm.errorForField[f.apiName]
                                SingleLineTextField(
                                    value = f.text,
                                    onValueChange = { vm.updateText(f.apiName, it) },
                                    placeholder = f.placeholder,
                                    isError = !err.isNullOrEmpty(),
                                    errorMessage = err
                                )
                            }

                            // Text areas use the same text and error wiring as single-line fields,
                            // but in a multi-line view.
                            FieldControlNames.TextArea.value -> {
                                TextAreaFieldView(
                                    value = f.text,
                                    onValueChange = { vm.updateText(f.apiName, it) },
                                    placeholder = f.placeholder,
                                    isError = !vm.errorForField[f.apiName].isNullOrEmpty(),
                                    errorMessage = vm.errorForField[f.apiName]
                                )
                            }

                            // Bounds come from additionalFieldValidation. When that object or a
                            // bound is null, toString on the nullable value passes the literal
                            // string "null" to the field.
                            FieldControlNames.Numeric.value -> {
                                val err = vm.errorForField[f.apiName]
                                NumericTextField(
                                    value = f.text,
                                    onValueChange = { vm.updateText(f.apiName, it) },
                                    placeholder = f.placeholder,
                                    isError = !err.isNullOrEmpty(),
                                    errorMessage = err,
                                    minValue = f.additionalFieldValidation?.minValue?.toString(),
                                    maxValue = f.additionalFieldValidation?.maxValue?.toString()
                                )
                            }

                            // Decimal fields take the same bounds as numeric ones and pass them as
                            // strings in the same way.
                            FieldControlNames.Decimal.value -> {
                                val err = vm.errorForField[f.apiName]
                                DecimalTextField(
                                    value = f.text,
                                    onValueChange = { vm.updateText(f.apiName, it) },
                                    placeholder = f.placeholder,
                                    isError = !err.isNullOrEmpty(),
                                    errorMessage = err,
                                    minValue = f.additionalFieldValidation?.minValue?.toString(),
                                    maxValue = f.additionalFieldValidation?.maxValue?.toString()
                                )
                            }

                            // Fresh MutableStates are built whenever this field's error in the
                            // view model changes. The date view can change them locally, but a new
                            // view-model error replaces them. For example, an error of "Required"
                            // gives errorState "Required" and isValidState false, and a cleared
                            // error gives "" and true.
                            FieldControlNames.Date.value -> {
                                val errorState = remember(f.apiName, vm.errorForField[f.apiName]) {
                                    mutableStateOf(vm.errorForField[f.apiName] ?: "")
                                }
                                val isValidState = remember(f.apiName, vm.errorForField[f.apiName]) {
                                    mutableStateOf(vm.errorForField[f.apiName].isNullOrEmpty())
                                }
                                DateFieldView(
                                    placeholder = f.placeholder,
                                    minDate = f.additionalFieldValidation?.minValue?.toString(),
                                    maxDate = f.additionalFieldValidation?.maxValue?.toString(),
                                    selectedDate = f.text.ifBlank { null },
                                    updateSelectedDate = { iso -> vm.updateText(f.apiName, iso ?: "") },
                                    errorMessage = errorState,
                                    isValid = isValidState
                                )
                            }

                            // Works exactly like the date branch, with the same error-state
                            // rebuilding, but uses a date-time picker.
                            FieldControlNames.Datetime.value -> {
                                val errorState = remember(f.apiName, vm.errorForField[f.apiName]) {
                                    mutableStateOf(vm.errorForField[f.apiName] ?: "")
                                }
                                val isValidState = remember(f.apiName, vm.errorForField[f.apiName]) {
                                    mutableStateOf(vm.errorForField[f.apiName].isNullOrEmpty())
                                }
                                DateTimeFieldView(
                                    placeholder = f.placeholder,
                                    minDate = f.additionalFieldValidation?.minValue?.toString(),
                                    maxDate = f.additionalFieldValidation?.maxValue?.toString(),
                                    selectedDateTime = f.text.ifBlank { null },
                                    updateSelectedDateTime = { iso -> vm.updateText(f.apiName, iso ?: "") },
                                    errorMessage = errorState,
                                    isValid = isValidState
                                )
                            }

                            // The view model's selected item is passed as is, so the dropdown
                            // shows whatever was last stored through updateSingleSelect.
                            FieldControlNames.DropDown.value -> {
                                val current = f.selectedDropdownItem

                                // The order matters: the selection is stored first, then validated
                                // against the new value, and only then are dependent child
                                // selections that no longer fit cleared.
                                val onSelect: (DropdownItemModel?) -> Unit = { dd ->
                                    vm.updateSingleSelect(f.apiName, dd)
                                    vm.validateDropdownField(f.apiName, dd)
                                    vm.validateAndClearInvalidChildSelections(f.apiName)
                                }
                                // A null or empty error marks the dropdown valid, and any other
                                // string is shown as its message.
                                val err = vm.errorForField[f.apiName]

                                SingleDropdownField(
                                    placeholder = f.placeholder,
                                    selectedItem = current,
                                    onSelected = onSelect,
                                    fetchItems = { q -> vm.fetchDropdownItems(f.apiName, q) },
                                    isValid = err.isNullOrEmpty(),
                                    errorMessage = err,
                                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                                )
                            }

                            FieldControlNames.MultiSelect.value -> {
                                // The view model's item list is used when it is non-null.
                                // Otherwise f.text is split on commas, trimmed, and emptied
                                // entries are dropped. For example, "Red, ,Blue " becomes the
                                // items Red and Blue, each with the same name and label. The keys
                                // recompute the list when either source changes.
                                val selectedItems by remember(f.selectedDropdownItems, f.text) {
                                    derivedStateOf {
                                        f.selectedDropdownItems ?: f.text.split(",")
                                            .map { it.trim() }
                                            .filter { it.isNotEmpty() }
                                            .map { label ->
                                                DropdownItemModel(
                                                    displayName = label,
                                                    id = label
                                                )
                                            }
                                    }
                                }

                                val err = vm.errorForField[f.apiName]

                                // A new selection is stored and then child selections are checked.
                                // Validation is not run in onSelect; it goes through the separate
                                // validate callback, which the widget calls with its items.
                                MultiSelectDropdownWidget(
                                    placeholder = f.placeholder,
                                    selectedItems = selectedItems,
                                    onSelected = { newItems: List<DropdownItemModel> ->
                                        vm.updateMultiSelect(f.apiName, newItems)
                                        vm.validateAndClearInvalidChildSelections(f.apiName)
                                    },
                                    fetchItems = { q -> vm.fetchDropdownItems(f.apiName, q) },
                                    onValidate = { items -> vm.validateMultiSelectField(f.apiName, items) },
                                    isValid = err.isNullOrEmpty(),
                                    errorMessage = err
                                )
                            }

                            // The stored text maps to a tri-state value ignoring case: "TRUE" or
                            // "true" gives true, "false" gives false, and anything else, including
                            // "", gives null, meaning no choice yet.
                            FieldControlNames.RadioBtn.value -> {
                                val current: Boolean? = when(f.text.lowercase()) {
                                    "true" -> true
                                    "false" -> false
                                    else -> null
                                }
                                val err = vm.errorForField[f.apiName]

                                // The Yes and No captions are fixed literals here rather than
                                // string resources.
                                RadioBooleanField(
                                    selectedValue = current,
                                    onSelected = { v -> vm.updateRadioBoolean(f.apiName, v) },
                                    yesLabel = "Yes",
                                    noLabel = "No",
                                    isError = !err.isNullOrEmpty(),
                                    errorMessage = err
                                )
                            }

                            // The checkbox uses the same text-to-Boolean mapping as the radio
                            // field, so an empty value reaches the widget as null.
                            FieldControlNames.CheckBox.value -> {
                                val current: Boolean? = when(f.text.lowercase()) {
                                    "true" -> true
                                    "false" -> false
                                    else -> null
                                }
                                val err = vm.errorForField[f.apiName]

                                // The label is passed to the checkbox itself, since the shared
                                // label row above skips checkbox fields.
                                CheckboxBooleanField(
                                    checkedValue = current,
                                    onCheckedChange = { v -> vm.updateCheckboxBoolean(f.apiName, v) },
                                    label = f.label,
                                    isError = !err.isNullOrEmpty(),
                                    errorMessage = err
                                )
                            }
                        }

                        // A note, when present, is drawn under the control after any error message
                        // the control shows.
                        f.noteMessage?.let { note ->
                            Text(
                                text = note,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = ColorTheme.textSecondary
                                )
                            )
                        }
                    }
                    // This 8dp gap separates the last field or note from the Start Chat button.
                    Spacer(modifier = Modifier.height(8.dp))

                    // Start Chat button
                    CommonWidgets.AppButton(
                        text = stringResource(if (vm.isProcessing.value) R.string.processing else R.string.start_chat),
                        onClick = {
                            if (vm.validateAll()) {
                                // Processing is set before the payload is built. This disables the
                                // button and switches its text to the processing string, so a
                                // second tap cannot submit twice. When validateAll returns false,
                                // nothing here changes and the button stays enabled.
                                vm.isProcessing.value = true
                                // The payload is built only after validateAll has returned true.
                                val payload = vm.buildPayload()
                                // The completion callback clears processing whatever Boolean it
                                // receives, so the button is enabled again after both success and
                                // failure.
                                onStartChat(payload) { vm.isProcessing.value = false }
                            }
                        },
                        enabled = !vm.isProcessing.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

/**
 * The notice shown above the fields when both email and phone are present. Because the caller's
 * modifier is applied first, its padding falls outside the blue background.
 */
@Composable
fun EmailAndPhoneNumberInfoBanner(modifier: Modifier = Modifier) {
    // Background and border are applied before padding, so the 12dp by 8dp padding lies inside the
    // rounded border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorTheme.bcUtilityBlue50, RoundedCornerShape(8.dp))
            .border(1.dp, ColorTheme.borderSecondary, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The row centres the icon and text vertically, so a wrapped message stays aligned with
        // the icon.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Draws a single icon-font glyph in the darker utility blue, which contrasts with the
            // light blue background.
            CommonWidgets.CustomIcon(
                icon = CustomIcons.INFO_CIRCLE,
                tint = ColorTheme.bcUtilityBlue600
            )
            // An 8dp gap separates the icon from the message.
            Spacer(modifier = Modifier.width(8.dp))
            // The message comes from a string resource. It uses a medium weight and the small line
            // height so it fits inside the compact banner.
            Text(
                text = stringResource(R.string.email_or_phone_required),
                style = MaterialTheme.typography.labelSmall.copy(
                    color = ColorTheme.textSecondary,
                    fontWeight = FontWeight.W500,
                    lineHeight = LineHeight.heightSM
                ),
            )
        }
    }
}
