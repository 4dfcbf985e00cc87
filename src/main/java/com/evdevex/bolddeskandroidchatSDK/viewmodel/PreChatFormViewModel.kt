/*
 * Drives a pre-chat form as Compose state: it maps field metadata into an observable list,
 * resolves dropdown options from in-memory parent/child dependency rules or a REST options
 * endpoint, keeps visibility in step with display conditions, validates input and builds the
 * submission payload. loadPreChatFields runs the steps in a fixed order: dependencies, mapping,
 * the agent shown beside the form, dropdown defaults, display conditions, then prefill from BoldDeskChatSDK values. Each update
 * replaces a field by copy at its index, reruns the display conditions and, for dropdowns, clears
 * child selections the new parent no longer allows. Errors live both on the field itself and in
 * errorForField, keyed by apiName.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.common.convertISOStringToZonedDateTime
import com.evdevex.bolddeskandroidchatSDK.common.formatZonedDateTimeToMMDDYYYY
import com.evdevex.bolddeskandroidchatSDK.common.formatZonedDateTimeToMMDDYYYYhhmmA
import com.evdevex.bolddeskandroidchatSDK.common.isValidDateFormat
import com.evdevex.bolddeskandroidchatSDK.common.isValidDateTimeFormat
import com.evdevex.bolddeskandroidchatSDK.enums.DefaultAPIEnum
import com.evdevex.bolddeskandroidchatSDK.enums.FieldControlNames
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FieldDependency
import com.evdevex.bolddeskandroidchatSDK.models.IAgentInfo
import com.evdevex.bolddeskandroidchatSDK.models.PreChatFormField
import com.evdevex.bolddeskandroidchatSDK.models.PreChatMappers
import com.evdevex.bolddeskandroidchatSDK.models.PreChatUiField
import com.evdevex.bolddeskandroidchatSDK.services.ApiEndpoints
import com.evdevex.bolddeskandroidchatSDK.services.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/**
 * ViewModel responsible for:
 * - Managing PreChatForm field state and behavior
 * - Loading and wiring field dependencies
 * - Performing validation and building submission payload
 */
class PreChatFormViewModel(
    private val api: ApiService,
    private val culture: String? = null,
    private val chatViewModel: ChatViewModel
) : ViewModel() {
    // Loading / processing flags
    val isLoading = mutableStateOf(false)
    /**
     * isLoading is the re-entry guard for loadPreChatFields and is reset in its finally block, so
     * a failed load never leaves it stuck at true.
     */
    val isProcessing = mutableStateOf(false)

    // Prechat UI fields (mapped from API response)
    val fields = mutableStateListOf<PreChatUiField>()

    // Per-field error holders keyed by apiName for validation targeting
    val errorForField = mutableStateMapOf<String, String?>()

    // Dependency rules for dynamic dropdowns
    val fieldDependencies = mutableStateListOf<FieldDependency>()

    // Agent info
    val agent = mutableStateOf<IAgentInfo?>(null)

    /**
     * One Gson instance is reused to turn the dependency response into a typed list.
     */
    private val gson: Gson = Gson()

    /** Returns true when both Email and Phone prechat fields are present and visible. */
    fun bothEmailPhonePresent(): Boolean {
        // Only visible fields count, so when a display condition hides either email or phone, the
        // either-or rule stops applying and the remaining one is treated on its own.
        val hasEmail = fields.any { it.apiName == DefaultAPIEnum.EMAIL_ID.value && it.isVisible }
        val hasPhone =
            fields.any { it.apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value && it.isVisible }
        return hasEmail && hasPhone
    }

    // Prefill from BoldDeskChatSDK.fields
    suspend fun prefillFromSdkValues() {
        // Local helper that treats null and whitespace-only text alike; the SDK strings below are
        // already trimmed, so for them this is the same as an emptiness check.
        fun String?.blank(): Boolean = this == null || this.trim().isEmpty()

        // Null SDK values become empty strings here, so the checks below never have to deal with
        // null.
        val sdkName = BoldDeskChatSDK.name?.trim().orEmpty()
        val sdkMail = BoldDeskChatSDK.email?.trim().orEmpty()
        val sdkPhone = BoldDeskChatSDK.phoneNo?.trim().orEmpty()
        val sdkMap = BoldDeskChatSDK.fields ?: emptyMap()

        // Nothing set on the SDK means an early return: no copies are made, no child cleanup runs
        // and the form is never auto-skipped.
        val hasAny = when {
            sdkName.isNotEmpty() -> true
            sdkMail.isNotEmpty() -> true
            sdkPhone.isNotEmpty() -> true
            sdkMap.isNotEmpty() -> true
            else -> false
        }
        if (!hasAny) return

        // Continue only when at least one form field can take an SDK value
        val anyPrefillable = fields.any { field ->
            when (field.apiName) {
                DefaultAPIEnum.CONTACT_NAME.value -> sdkName.isNotEmpty()
                DefaultAPIEnum.EMAIL_ID.value -> sdkMail.isNotEmpty()
                DefaultAPIEnum.CONTACT_PHONE_NO.value -> sdkPhone.isNotEmpty()
                else -> sdkMap.containsKey(field.apiName)
            }
        }
        if (!anyPrefillable) return

        // The loop walks by index so each replacement lands in the same slot; assigning into the
        // snapshot list is what notifies the UI.
        for (i in fields.indices) {
            val field = fields[i]
            when (field.apiName) {
                // The three contact fields are served only from the dedicated SDK properties, and
                // the continue keeps them from also being looked up in the custom map under the
                // same apiName.
                DefaultAPIEnum.CONTACT_NAME.value -> {
                    if (!sdkName.blank()) fields[i] = field.copy(text = sdkName)
                    continue
                }

                DefaultAPIEnum.EMAIL_ID.value -> {
                    if (!sdkMail.blank()) fields[i] = field.copy(text = sdkMail)
                    continue
                }

                DefaultAPIEnum.CONTACT_PHONE_NO.value -> {
                    if (!sdkPhone.blank()) fields[i] = field.copy(text = sdkPhone)
                    continue
                }
            }

            // A field with no map entry keeps whatever setDefaultValues already put into it.
            val rawVal = sdkMap[field.apiName] ?: continue

            when (field.fieldControlName) {
                FieldControlNames.DropDown.value -> {
                    // Matching below is an exact string comparison against option ids, so the
                    // value's text form is what counts: an Int 3 becomes "3" and matches an option
                    // whose id is "3".
                    val selectedId = when (rawVal) {
                        is Number -> rawVal.toString()            // "1", "1.0" or "1.5"
                        is String -> rawVal.trim()
                        else -> rawVal.toString().trim()
                    }
                    if (!selectedId.blank()) {
                        // An empty search returns the full option list, filtered by a dependency
                        // when one exists; parents that appear earlier in the list already carry
                        // their prefilled selection at this point, so children are filtered
                        // against it.
                        val options = getPrechatDropdownItems(field.apiName, "")
                        val matched = options.firstOrNull { it.id == selectedId }
                        if (matched != null) {
                            fields[i] = field.copy(
                                text = matched.id,
                                selectedDropdownItem = matched
                            )
                            continue
                        }
                        // An SDK id that is not among the options falls back to the field's
                        // default; if the default does not match either, defaultValue is also
                        // cleared, because getPrechatDropdownItems and the child cleanup both fall
                        // back to a parent's defaultValue and would otherwise keep filtering by
                        // it.
                        val defaultId = field.defaultValue?.trim()
                        if (!defaultId.isNullOrBlank()) {
                            val defaultMatch = options.firstOrNull { it.id == defaultId }
                            if (defaultMatch != null) {
                                fields[i] = field.copy(
                                    text = defaultMatch.id,
                                    selectedDropdownItem = defaultMatch
                                )
                            } else {
                                fields[i] = field.copy(text = "", defaultValue = null, selectedDropdownItem = null)
                            }
                        } else {
                            // With no usable default, any text and selection are dropped, so the
                            // unmatched SDK id never shows up as the field's value.
                            fields[i] = field.copy(text = "", selectedDropdownItem = null)
                        }
                    } else {
                        // A blank SDK value re-resolves the default only when one exists; with no
                        // default the field is left exactly as it was.
                        val defaultId = field.defaultValue?.trim()
                        if (!defaultId.isNullOrBlank()) {
                            val options = getPrechatDropdownItems(field.apiName, "")
                            val defaultMatch = options.firstOrNull { it.id == defaultId }
                            if (defaultMatch != null) {
                                fields[i] = field.copy(
                                    text = defaultMatch.id,
                                    selectedDropdownItem = defaultMatch
                                )
                            } else {
                                fields[i] = field.copy(text = "", defaultValue = null, selectedDropdownItem = null)
                            }
                        }
                    }
                }

                FieldControlNames.MultiSelect.value -> {
                    // Accepted shapes are collections, arrays, IntArray or a comma-separated
                    // string; for example "3, 5,,7" gives ["3", "5", "7"]. Any other type yields
                    // an empty list and leaves the field untouched.
                    val ids = when (rawVal) {
                        is Collection<*> -> rawVal.mapNotNull { it?.toString()?.trim() }
                        is Array<*> -> rawVal.mapNotNull { it?.toString()?.trim() }
                        is IntArray -> rawVal.map { it.toString() }
                        is String -> rawVal.split(",").map { it.trim() }
                            .filter { it.isNotBlank() }

                        else -> emptyList()
                    }
                    if (ids.isNotEmpty()) {
                        val options = getPrechatDropdownItems(field.apiName, "")
                        // Unknown ids are dropped: SDK ids ["3", "9"] against options containing
                        // only "3" give text "3" and one selected item. If nothing matches, the
                        // field keeps its previous state.
                        val matchedItems = ids.mapNotNull { id -> options.firstOrNull { it.id == id } }
                        if (matchedItems.isNotEmpty()) {
                            fields[i] = field.copy(
                                text = matchedItems.joinToString(",") { it.id },
                                selectedDropdownItems = matchedItems
                            )
                        }
                    }
                }

                FieldControlNames.CheckBox.value,
                FieldControlNames.RadioBtn.value -> {
                    // Checkbox and radio fields are always overwritten: a String is compared
                    // case-insensitively with "true", so "TRUE" gives "true" while "Yes" or a
                    // number gives "false".
                    val boolVal = when (rawVal) {
                        is Boolean -> rawVal
                        is String -> rawVal.trim().equals("true", ignoreCase = true)
                        else -> false
                    }
                    fields[i] = field.copy(text = boolVal.toString())
                }

                FieldControlNames.Date.value -> {
                    val s = rawVal.toString().trim()
                    // A date is copied only when isValidDateFormat accepts it; otherwise the field
                    // keeps its earlier text.
                    if (!s.blank() && isValidDateFormat(s)) {
                        fields[i] = field.copy(text = s)
                    }
                }

                // Same rule as dates, but checked with isValidDateTimeFormat.
                FieldControlNames.Datetime.value -> {
                    val s = rawVal.toString().trim()
                    if (!s.blank() && isValidDateTimeFormat(s)) {
                        fields[i] = field.copy(text = s)
                    }
                }

                // Text-like controls take the value's trimmed string form; numeric, length and
                // pattern checks are left to validateAll.
                FieldControlNames.TextBox.value,
                FieldControlNames.TextArea.value,
                FieldControlNames.Numeric.value,
                FieldControlNames.Decimal.value,
                FieldControlNames.Regex.value,
                FieldControlNames.URL.value -> {
                    val s = rawVal.toString().trim()
                    if (!s.blank()) fields[i] = field.copy(text = s)
                }

                else -> {
                    // Controls not listed above are treated like plain text.
                    val s = rawVal.toString().trim()
                    if (!s.blank()) fields[i] = field.copy(text = s)
                }
            }
        }

        /* After all prefills applied, trigger invalid child cleanup for any prefilled parent dropdowns. */
        for (f in fields) {
            // Child cleanup runs only after every prefill is applied, so each parent's final
            // selection decides which child values survive, whatever the order of the fields in
            // the list.
            if (f.fieldControlName == FieldControlNames.DropDown.value && !f.selectedDropdownItem?.id.isNullOrBlank()) {
                validateAndClearInvalidChildSelections(f.apiName)
            }
        }
        // Prefilled values can show or hide fields, so visibility is settled before the skip check.
        applyDisplayConditions()

        // If every visible field is filled after prefill, skip the prechat screen.
        val visibleFields = fields.filter { it.isVisible }
        // Email and phone are looked up among visible fields only, so a hidden one counts as empty
        // for the either-or check below.
        val mail = visibleFields.firstOrNull { it.apiName == DefaultAPIEnum.EMAIL_ID.value }
        val phone = visibleFields.firstOrNull { it.apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value }
        val mailFilled = !mail?.text.isNullOrBlank()
        val phoneFilled = !phone?.text.isNullOrBlank()

        // Format is not checked here, only presence: a dropdown needs a resolved item (text alone
        // is not enough), a multi-select a non-empty list, a radio or checkbox the value "true",
        // and any other field non-blank text.
        val allRequiredFilled = visibleFields
            .all { f ->
                when {
                    f.fieldControlName == FieldControlNames.DropDown.value ->
                        f.selectedDropdownItem != null

                    f.fieldControlName == FieldControlNames.MultiSelect.value ->
                        !f.selectedDropdownItems.isNullOrEmpty()

                    f.fieldControlName == FieldControlNames.RadioBtn.value ||
                            f.fieldControlName == FieldControlNames.CheckBox.value ->
                        f.text.equals("true", ignoreCase = true)

                    else -> {
                        // Email and phone pass if either one has text. If only email is visible
                        // and empty, phone is null so phoneFilled is false and the check fails.
                        if (f.apiName == DefaultAPIEnum.EMAIL_ID.value || f.apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value) {
                            mailFilled || phoneFilled
                        } else {
                            f.text.trim().isNotEmpty()
                        }
                    }
                }
            }
        // all() returns true on an empty list, so a form with no visible fields is also skipped;
        // skipping hides the form and shows the message footer through the shared ChatViewModel.
        if (allRequiredFilled) {
            chatViewModel.showPreChatForm.value = false
            chatViewModel.canShowMsgFooter.value = true
        }
    }

    /**
     * Load Pre-Chat form fields metadata and map to UI fields.
     * Also applies default values and dynamic display conditions.
     */
    fun loadPreChatFields(preChatFields: List<PreChatFormField>) {
        // A second call while a load is running is ignored rather than queued.
        if (isLoading.value) return
        isLoading.value = true

        // The work runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            try {
                supervisorScope {
                    // Dependencies are loaded before any field exists, because setDefaultValues
                    // and the prefill step look up child options through fieldDependencies.
                    loadPreChatFormFieldDependencies()
                    // The mapper gives each field its label, placeholder and default text;
                    // clearing first means a repeated load replaces the fields.
                    val mapped = PreChatMappers.mapFields(preChatFields, chatViewModel.localizedContext)
                    fields.clear()
                    fields.addAll(mapped)
                    // The agent shown beside the form bubble; a failed lookup leaves it empty.
                    agent.value = runCatching { chatViewModel.getAgentInfo(chatViewModel.systemUserId) }.getOrNull()
                    // Defaults first, then visibility, then SDK prefill, because the prefill step
                    // decides whether to skip the form by reading visibility and selections.
                    setDefaultValues()
                    applyDisplayConditions()
                    prefillFromSdkValues()
                }
            } catch (_: Exception) {
                // No-op; keep UI usable even if data fetch fails
            } finally {
                // The flag is reset on success, failure and cancellation alike.
                isLoading.value = false
            }
        }
    }

    /**
     * Load prechat field dependencies so parent/child drop-downs work.
     */
    suspend fun loadPreChatFormFieldDependencies(): Unit = withContext(Dispatchers.IO) {
        // The network call runs on the IO dispatcher; every outcome ends with fieldDependencies
        // either replaced or emptied.
        try {
            val response = api.getPrechatFieldDependencies()
            // An unsuccessful or empty response leaves no dependencies, so every dropdown then
            // gets its options from the REST endpoint.
            if (!response.isSuccess || response.data == null) {
                fieldDependencies.clear()
                return@withContext
            }
            // TypeToken keeps the List element type that erasure would otherwise lose, so Gson
            // builds FieldDependency objects and not generic maps.
            // The payload is turned back into text and parsed again; malformed JSON throws and
            // ends up in the catch below, which empties the list.
            val deps: List<FieldDependency> = gson.fromJson(response.data.toString(), FieldDependencyListTypeToken().type)
            fieldDependencies.clear()
            fieldDependencies.addAll(deps)
        } catch (_: Exception) {
            fieldDependencies.clear()
        }
    }

    /**
     * Only single-select dropdowns with a non-blank default are handled; multi-select defaults are
     * not applied here.
     */
    suspend fun setDefaultValues() {
        for (i in fields.indices) {
            val field = fields[i]
            if (field.fieldControlName != FieldControlNames.DropDown.value) continue
            val apiName = field.apiName
            val defaultId = field.defaultValue?.trim().orEmpty()
            if (defaultId.isEmpty()) continue
            // A default that is not among the resolved options is ignored: text stays as it was
            // and defaultValue is kept on the field.
            val options = getPrechatDropdownItems(apiName, "")
            val match = options.firstOrNull { it.id == defaultId }
            if (match != null) {
                fields[i] = fields[i].copy(text = match.id, selectedDropdownItem = match)
            }
        }
    }

    /**
     * Resolve dropdown options for the given field, honoring parent/child dependency rules.
     */
    suspend fun getPrechatDropdownItems(apiName: String, search: String): List<DropdownItemModel> {
        // Only the first dependency naming this field as child is used, so a field has at most one
        // parent here.
        val dep = fieldDependencies.firstOrNull { it.childField.apiName == apiName }
        val result: List<DropdownItemModel>
        if (dep != null) {
            val parentApiName = dep.parentField.apiName
            val parentField = fields.firstOrNull { it.apiName == parentApiName }

            // Special-case: parent is chatBrandId using widget-level brandOptionId
            if (parentApiName == "chatBrandId") {
                // The brand parent is read from the widget config, not from the form, so the
                // parent field's own selection is ignored in this branch.
                val brandOptionId = chatViewModel.widgetConfig?.brandOptionId?.toString()
                if (brandOptionId == null) {
                    // No active brand -> use REST options for child
                    return fetchDropdownOptionsFromAPI(apiName, search)
                }

                // Option ids are compared as strings, so a parentFieldOptionId of 12 matches a
                // brandOptionId of "12".
                val mapping = dep.dependencyMapping.firstOrNull {
                    it.parentFieldOptionId.toString() == brandOptionId
                }
                if (mapping == null) {
                    return fetchDropdownOptionsFromAPI(apiName, search)
                }

                val allChild = dep.childOptions.map {
                    DropdownItemModel(
                        displayName = it.name,
                        id = it.id.toString()
                    )
                }

                val allowedChildIds = mapping.childFieldOptionId.map { it.toString() }.toSet()

                // In the brand branch the search text does not filter the mapped options; an empty
                // intersection falls back to the REST options.
                val filtered = allChild.filter { it.id in allowedChildIds }
                return if (filtered.isEmpty()) fetchDropdownOptionsFromAPI(apiName, search) else filtered
            }

            // A parent with no selected item still filters its children by its defaultValue.
            val parentSelectedId =
                parentField?.selectedDropdownItem?.id ?: parentField?.defaultValue
            val parentId = parentSelectedId?.takeIf { it.isNotBlank() }

            if (parentId == null) {
                // Parent not selected yet -> fall back to REST options for child
                return fetchDropdownOptionsFromAPI(apiName, search)
            }

            val allChild = dep.childOptions.map {
                DropdownItemModel(
                    displayName = it.name,
                    id = it.id.toString()
                )
            }

            // For example, a mapping for parent "5" listing child ids [10, 11] against child
            // options 10, 11 and 12 leaves 10 and 11.
            val mapping = dep.dependencyMapping.firstOrNull { it.parentFieldOptionId.toString() == parentId }
            if (mapping == null) {
                // No specific mapping for selected parent -> use REST options
                return fetchDropdownOptionsFromAPI(apiName, search)
            }

            val allowedChildIds = mapping.childFieldOptionId.map { it.toString() }.toSet()

            val filtered = allChild.filter { it.id in allowedChildIds }
            // Search is a case-insensitive substring match on either name or id, so "ab" matches
            // the display name "Lab".
            result = if (search.isBlank()) filtered else {
                val q = search.trim().lowercase()
                filtered.filter { it.displayName.lowercase().contains(q) || it.id.lowercase().contains(q) }
            }
        } else {
            // A field that is nobody's child always gets its options from the REST endpoint.
            result = fetchDropdownOptionsFromAPI(apiName, search)
        }
        return result
    }

    /**
     * Thin entry point that gives the same result as getPrechatDropdownItems.
     */
    suspend fun fetchDropdownItems(apiName: String, search: String): List<DropdownItemModel> {
        return getPrechatDropdownItems(apiName, search)
    }

    private suspend fun fetchDropdownOptionsFromAPI(
        apiName: String,
        search: String
    ): List<DropdownItemModel> {
        // An empty base address yields no URL, and the method returns an empty list without a
        // network call.
        val url = buildOptionsApiUrl(apiName) ?: return emptyList()
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getWorkflowDropdownOptionsByUrl(url)
                // A failed or empty response is reported as no options, the same result as a real
                // empty list.
                if (!response.isSuccess || response.data == null) return@withContext emptyList()
                val dataStr = response.data.toString().trim()
                if (dataStr.isEmpty()) return@withContext emptyList()
                // Search filtering mirrors the dependency path: a case-insensitive substring match
                // on name or id.
                val allItems = parseDropdownItems(dataStr)
                if (search.isBlank()) allItems
                else {
                    val q = search.trim().lowercase()
                    allItems.filter {
                        it.displayName.lowercase().contains(q) || it.id.lowercase().contains(q)
                    }
                }
            } catch (_: Exception) {
                // Any exception during the call or the parse also becomes an empty list, so
                // callers cannot tell an error from an empty option set.
                emptyList()
            }
        }
    }

    /**
     * Accepts either an object whose "result" member is the array or a bare array; any other JSON
     * shape gives an empty list.
     */
    private fun parseDropdownItems(json: String): List<DropdownItemModel> {
        return try {
            val root: JsonElement = JsonParser.parseString(json)
            if (root.isJsonObject) {
                val obj: JsonObject = root.asJsonObject
                val resultElem = obj.get("result")
                extractItemsFromArray(resultElem)
            } else if (root.isJsonArray) {
                extractItemsFromArray(root)
            } else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Elements that are not objects are skipped, as are objects without an id.
     */
    private fun extractItemsFromArray(elem: JsonElement?): List<DropdownItemModel> {
        if (elem == null || !elem.isJsonArray) return emptyList()
        val arr = elem.asJsonArray
        return arr.mapNotNull { itemElem ->
            if (!itemElem.isJsonObject) return@mapNotNull null
            val obj = itemElem.asJsonObject
            // A non-primitive id makes asJsonPrimitive throw, and the catch in parseDropdownItems
            // then turns the whole response into an empty list.
            val idStr = obj.get("id")?.let { je ->
                val prim = je.asJsonPrimitive
                when {
                    prim.isNumber -> prim.asNumber.toString()
                    prim.isString -> prim.asString
                    else -> null
                }
            }
            // A missing or non-string name falls back to the id, so {"id": 7} becomes an item with
            // id "7" and display name "7".
            val nameStr = obj.get("name")?.let { je ->
                if (je.isJsonPrimitive && je.asJsonPrimitive.isString) je.asString else null
            }
            if (idStr == null) null
            else DropdownItemModel(id = idStr, displayName = nameStr ?: idStr)
        }
    }

    /**
     * The base gets a trailing slash and the culture defaults to "en-US", so for apiName
     * "departmentId" the part after the base is
     * "en-US/widget/field_options/collection/departmentId/options/?requiresCounts=true".
     */
    private fun buildOptionsApiUrl(apiName: String): String? {
        val rawBase = ApiEndpoints.base.trim()
        if (rawBase.isEmpty()) return null
        val base = if (rawBase.endsWith("/")) rawBase else "$rawBase/"
        val lang = (culture ?: "en-US").let { if (it.endsWith("/")) it else "$it/" }
        val requiresCountsQuery = "requiresCounts=true"
        // Priority options come from a separate ticket collection path instead of the per-field
        // options path.
        return if (apiName == "priorityId") {
            // Use ticket_collections priority endpoint
            "${base}${lang}ticket_collections/priority/?$requiresCountsQuery"
        } else {
            "${base}${lang}widget/field_options/collection/$apiName/options/?$requiresCountsQuery"
        }
    }

    // Field update and validation
    /**
     * Generic text/number/date/url/regex update with validation and display-condition refresh.
     */
    fun updateText(apiName: String, value: String) {
        // An unknown apiName is ignored without any error.
        val idx = fields.indexOfFirst { it.apiName == apiName }.takeIf { it >= 0 } ?: return
        // The value is stored before it is validated, and display conditions are re-run even when
        // the value turns out to be invalid.
        fields[idx] = fields[idx].copy(text = value)
        applyDisplayConditions()
        val v = value.trim()

        // Email rules: when both email & phone exist and the other one is provided, clear the error
        if (apiName == DefaultAPIEnum.EMAIL_ID.value) {
            if (v.isEmpty()) {
                if (bothEmailPhonePresent()) {
                    val phoneVal =
                        fields.firstOrNull { it.apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value }?.text?.trim()
                            .orEmpty()
                    if (phoneVal.isNotEmpty()) {
                        clearError(idx); return
                    }
                    setError(idx, "This field is required")
                } else setError(idx, "This field is required")
            } else {
                // The pattern caps the whole address at 254 characters and the part before "@" at
                // 64, and needs at least one dot after the domain's first label; the Regex is
                // compiled on each call.
                val emailOk = Regex(
                    pattern = "^(?=.{1,254}\$)(?=.{1,64}@)[a-zA-Z0-9!#\$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#\$%&'*+/=?^_`{|}~-]+)*@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9]){1,})+(?:\\.[a-zA-Z0-9-]+)*\$",
                    option = RegexOption.IGNORE_CASE
                ).matches(v)
                if (!emailOk) setError(idx, "Invalid email") else clearError(idx)
            }
            // The return keeps email out of the generic required check at the end.
            return
        }
        // Phone rules (same both/either rules)
        if (apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value) {
            if (v.isEmpty()) {
                if (bothEmailPhonePresent()) {
                    val emailVal =
                        fields.firstOrNull { it.apiName == DefaultAPIEnum.EMAIL_ID.value }?.text?.trim()
                            .orEmpty()
                    if (emailVal.isNotEmpty()) {
                        clearError(idx); return
                    }
                    setError(idx, "This field is required")
                } else setError(idx, "This field is required")
            } else {
                // An optional leading "+" then 4 to 15 digits, nothing else: "+4412345" passes,
                // while "12 34" or "12-34" fails.
                val phoneOk = Regex("^\\+?\\d{4,15}$").matches(v)
                if (!phoneOk) setError(idx, "Invalid phone number") else clearError(idx)
            }
            return
        }

        // Default required validation
        if (v.isEmpty()) setError(idx, "This field is required") else clearError(idx)
    }

    /** Returns whether an API field should be marked required in the UI. */
    fun isFieldRequired(apiName: String): Boolean {
        // Missing or hidden fields are never marked required, nor are checkboxes and radio
        // buttons.
        val field = fields.firstOrNull { it.apiName == apiName } ?: return false
        if (!field.isVisible) return false
        val control = field.fieldControlName

        if (control == FieldControlNames.CheckBox.value || control == FieldControlNames.RadioBtn.value) {
            return false
        }

        if (apiName == DefaultAPIEnum.EMAIL_ID.value || apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value) {
            val emailIndex =
                fields.indexOfFirst { it.apiName == DefaultAPIEnum.EMAIL_ID.value && it.isVisible }
            val phoneIndex =
                fields.indexOfFirst { it.apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value && it.isVisible }

            val hasBoth = emailIndex >= 0 && phoneIndex >= 0
            // When only one of email and phone is visible, that one is always required.
            if (!hasBoth) return true

            val emailEmpty = fields[emailIndex].text.trim().isEmpty()
            val phoneEmpty = fields[phoneIndex].text.trim().isEmpty()

            // With both visible: email is required when it has text or phone is empty, and phone
            // when email is empty. Email "" with phone "123" makes email optional and phone
            // required.
            return if (apiName == DefaultAPIEnum.EMAIL_ID.value) {
                fields[emailIndex].text.trim().isNotEmpty() || phoneEmpty
            } else {
                // For phone: required when email empty; otherwise optional
                emailEmpty
            }
        }
        return true
    }

    /** Update single-select field value and re-evaluate dependencies/conditions. */
    fun updateSingleSelect(
        apiName: String,
        item: DropdownItemModel?
    ) {
        // Passing null clears the selection; text mirrors the selected id so text-based checks and
        // the payload see the same value.
        val idx = fields.indexOfFirst { it.apiName == apiName }
        if (idx < 0) return
        fields[idx] = fields[idx].copy(
            selectedDropdownItem = item,
            text = item?.id ?: ""
        )
        // Conditions are re-run before the child cleanup, because the cleanup ignores parents that
        // are hidden.
        applyDisplayConditions()
        validateAndClearInvalidChildSelections(apiName)
    }

    /** Update multi-select field with joined IDs and re-evaluate dependencies/conditions. */
    fun updateMultiSelect(apiName: String, items: List<DropdownItemModel>) {
        val idx = fields.indexOfFirst { it.apiName == apiName }
        if (idx < 0) return
        // Text holds the comma-joined ids, so items with ids 3 and 5 give "3,5".
        fields[idx] = fields[idx].copy(
            selectedDropdownItems = items,
            text = items.joinToString(",") { it.id }
        )
        applyDisplayConditions()
        validateAndClearInvalidChildSelections(apiName)
    }

    /** Update boolean radio field. */
    fun updateRadioBoolean(apiName: String, value: Boolean) {
        // The Boolean is stored as "true" or "false" text; the generic check in updateText passes
        // both, so ticking is enforced only by validateAll.
        updateText(apiName, value.toString())
    }

    /** Update boolean checkbox field. */
    fun updateCheckboxBoolean(apiName: String, value: Boolean) {
        // Same path as the radio update; an unticked box stores "false".
        updateText(apiName, value.toString())
    }

    /**
     * Evaluate display conditions with cascade (parent → child) and update isVisible flags.
     * Uses OR when the condition is "or", otherwise AND.
     */
    fun applyDisplayConditions() {
        // Snapshot current values as lowercase for comparisons
        val values =
            fields.associate { f ->
                val v = when (f.fieldControlName) {
                    // Values are taken once, before the loop, and lowercased; a radio set to "Yes"
                    // counts as "true", so rules compare against "true" or "false".
                    FieldControlNames.RadioBtn.value -> if (f.text.equals("Yes", true) || f.text.equals("true", true)) "true" else "false"
                    FieldControlNames.CheckBox.value -> if (f.text.equals("true", true)) "true" else "false"
                    // A dropdown compares by its selected item's id, falling back to its raw text.
                    FieldControlNames.DropDown.value -> (f.selectedDropdownItem?.id ?: f.text.trim())
                    FieldControlNames.MultiSelect.value -> (f.selectedDropdownItems?.joinToString(",") { it.id })
                        ?: f.text.trim()

                    else -> f.text.trim()
                }.lowercase()
                f.apiName to v
            }

        // Passes repeat until one changes nothing, so a chain where a child is listed before its
        // parent still settles in visibility.
        var changed = true
        while (changed) {
            changed = false
            for (i in fields.indices) {
                val target = fields[i]
                val cond = target.displayCondition
                val wasVisible = target.isVisible
                // A field without a condition is always visible.
                if (cond == null) {
                    if (!wasVisible) {
                        fields[i] = target.copy(isVisible = true); changed = true
                    }
                    continue
                }

                // A rule that names a field not in the form makes the target visible, whatever the
                // other rules say.
                val anyParentMissing =
                    cond.rules.any { r -> fields.find { it.apiName == r.field } == null }
                if (anyParentMissing) {
                    if (!wasVisible) {
                        fields[i] = target.copy(isVisible = true); changed = true
                    }
                    continue
                }
                // A hidden parent hides the child even under "or", which makes visibility cascade
                // down a chain of conditions.
                val anyParentHidden =
                    cond.rules.any { r -> fields.find { it.apiName == r.field }?.isVisible != true }
                if (anyParentHidden) {
                    if (wasVisible) {
                        fields[i] = target.copy(isVisible = false); changed = true
                    }
                    continue
                }

                // An empty parent value fails the rule, even for not_equal and not_in.
                val ruleResults = cond.rules.map { rule ->
                    val leftRaw = values[rule.field].orEmpty()
                    if (leftRaw.isEmpty()) return@map false
                    // A multi-select value is split on commas: a parent value "3,5" with a rule
                    // value ["5"] intersects, so "in" holds and "not_in" fails.
                    val leftSet =
                        leftRaw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                            .map { it.lowercase() }
                            .toSet()
                    val rights =
                        rule.value.mapNotNull { it?.trim()?.lowercase() }
                    val intersects = rights.any { it in leftSet }
                    // equal and in behave the same, as do not_equal and not_in; an unknown
                    // operator is treated as an intersection test.
                    when (rule.operator.lowercase()) {
                        "equal" -> intersects
                        "not_equal" -> !intersects
                        "in" -> intersects
                        "not_in" -> !intersects
                        else -> intersects
                    }
                }
                // "or" is matched case-insensitively; any other word means all rules must hold.
                // With no rules, "or" gives false and the rest give true.
                val newVisible =
                    if (cond.condition.equals("or", ignoreCase = true)) ruleResults.any { it } else ruleResults.all { it }
                if (wasVisible != newVisible) {
                    fields[i] = target.copy(isVisible = newVisible); changed = true
                }
            }
        }
    }

    // Validation helpers
    /** Set error for field at index and remember message keyed by apiName. */
    fun setError(index: Int, message: String) {
        // An out-of-range index is ignored; errorMessage carries the message text shown for the
        // field.
        val f = fields.getOrNull(index) ?: return
        val updated = f.copy(isValid = false, errorMessage = message)
        fields[index] = updated
        // The message is also stored by apiName so the UI can look it up without an index.
        errorForField[updated.apiName] = message
    }

    /** Clear error state for field at index. */
    fun clearError(index: Int) {
        val f = fields.getOrNull(index) ?: return
        val updated = f.copy(isValid = true, errorMessage = "")
        fields[index] = updated
        // The key is kept with a null value rather than removed.
        errorForField[updated.apiName] = null
    }

    /** Validate boolean radio field. */
    fun validateRadioButtonField(index: Int, value: Boolean) {
        // False always fails, so a checkbox or radio must be set to true to pass validation.
        if (value == false) {
            setError(index, "This field is required")
        } else {
            clearError(index)
        }
    }

    /** Validate boolean checkbox field. */
    fun validateCheckBoxField(index: Int, value: Boolean) {
        // Same rule as the radio button.
        if (value == false) {
            setError(index, "This field is required")
        } else {
            clearError(index)
        }
    }

    /**
     * Validate all visible fields according to their type and constraints.
     * Returns true if all visible fields pass validation.
     */
    fun validateAll(): Boolean {
        // The map is emptied first so it holds only errors from this run; hidden fields are
        // skipped and keep their previous isValid and message.
        errorForField.clear()
        var valid = true

        // Determine if both email & phone are present and visible (for both/either rules)
        val hasEmailVisible =
            fields.any { it.apiName == DefaultAPIEnum.EMAIL_ID.value && it.isVisible }
        val hasPhoneVisible =
            fields.any { it.apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value && it.isVisible }
        val bothEmailPhone = hasEmailVisible && hasPhoneVisible

        for ((i, f) in fields.withIndex()) {
            if (!f.isVisible) continue
            val v = f.text.trim()
            val api = f.apiName
            val control = f.fieldControlName

            val isCheckboxOrRadio =
                control == FieldControlNames.RadioBtn.value || control == FieldControlNames.CheckBox.value

            // An empty non-boolean field fails as required, except email or phone while both are
            // visible; that pair is checked together after the loop.
            if (!isCheckboxOrRadio && v.isEmpty()) {
                // Both email & phone visible rule: allow one to be empty
                if (bothEmailPhone && (api == DefaultAPIEnum.EMAIL_ID.value || api == DefaultAPIEnum.CONTACT_PHONE_NO.value)) {
                    /* skip required error here; final combined check below */
                } else {
                    setError(i, "This field is required"); valid = false; continue
                }
            }

            // Each failed format check ends with continue, so the control-specific check below
            // never overwrites its error.
            if (api == DefaultAPIEnum.EMAIL_ID.value) {
                if (v.isNotEmpty()) {
                    val ok = Regex(
                        pattern = "^(?=.{1,254}\$)(?=.{1,64}@)[a-zA-Z0-9!#\$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#\$%&'*+/=?^_`{|}~-]+)*@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9]){1,})+(?:\\.[a-zA-Z0-9-]+)*\$",
                        option = RegexOption.IGNORE_CASE
                    ).matches(v)
                    if (!ok) {
                        setError(i, "Invalid email"); valid = false; continue
                    }
                }
            } else if (api == DefaultAPIEnum.CONTACT_PHONE_NO.value) {
                if (v.isNotEmpty()) {
                    val ok = Regex("^\\+?\\d{4,15}$").matches(v)
                    if (!ok) {
                        setError(i, "Invalid phone number"); valid = false; continue
                    }
                }
            } else if (api == DefaultAPIEnum.CONTACT_NAME.value) {
                // A contact name over 100 characters fails no matter which control shows it.
                if (v.length > 100) {
                    setError(i, "Maximum length exceeded"); valid = false; continue
                }
            }

            // Control checks run on trimmed text; each branch ends by clearing the error, so a
            // field fixed since the last run loses its stale message.
            when (control) {
                FieldControlNames.TextBox.value -> {
                    // Name and phone text boxes allow 100 characters and other text boxes 255, so
                    // a 256-character text box fails.
                    val maxLen =
                        if (api == DefaultAPIEnum.CONTACT_NAME.value || api == DefaultAPIEnum.CONTACT_PHONE_NO.value) 100 else 255
                    if (v.length > maxLen) {
                        setError(i, "Maximum length exceeded"); valid = false
                    } else clearError(i)
                }

                FieldControlNames.TextArea.value -> {
                    // Text areas allow up to 3000 characters.
                    if (v.length > 3000) {
                        setError(i, "Maximum length exceeded"); valid = false
                    } else clearError(i)
                }

                FieldControlNames.Numeric.value, FieldControlNames.Decimal.value -> {
                    // Numeric and Decimal are both parsed as Double, so "12.5" passes even for a
                    // Numeric control.
                    val numValOpt = v.toDoubleOrNull()
                    if (numValOpt == null) {
                        setError(i, "Invalid number"); valid = false; continue
                    }
                    val af = f.additionalFieldValidation
                    // Bounds are inclusive: with maxValue 10, the value 10 passes and 10.5 fails.
                    if (af?.maxValue != null && numValOpt > af.maxValue) {
                        setError(i, "Maximum value exceeded"); valid = false; continue
                    }
                    if (af?.minValue != null && numValOpt < af.minValue) {
                        setError(i, "Minimum value is ${af.minValue}"); valid = false; continue
                    }
                    clearError(i)
                }

                FieldControlNames.Regex.value -> {
                    val pattern = f.regex
                    // A blank pattern accepts any value; a custom pattern must match the whole
                    // trimmed text, and customErrorMessage replaces the default message.
                    if (!pattern.isNullOrBlank()) {
                        val rx = Regex(pattern)
                        val ok = rx.matches(v)
                        if (!ok) {
                            setError(i, f.customErrorMessage ?: "Invalid field")
                            valid = false
                            continue
                        }
                    }
                    clearError(i)
                }

                FieldControlNames.URL.value -> {
                    val urlOk =
                        Regex("(https?|ftp)://[^\\s/\$.?#].[^\\s]*").matches(v)
                    if (!urlOk) {
                        setError(i, f.customErrorMessage ?: "Invalid URL"); valid = false; continue
                    }
                    clearError(i)
                }

                FieldControlNames.RadioBtn.value -> {
                    // Booleans pass only as "true", so an unticked checkbox or radio always makes
                    // the form invalid.
                    val b = v.equals("true", true)
                    validateRadioButtonField(i, b); if (!b) valid = false
                }

                FieldControlNames.CheckBox.value -> {
                    val b = v.equals("true", true)
                    validateCheckBoxField(i, b); if (!b) valid = false
                }

                else -> clearError(i)
            }
        }

        // Both-empty gets a required error on each field; if either has text, that one was already
        // format-checked in the loop.
        if (bothEmailPhone) {
            val eIdx =
                fields.indexOfFirst { it.apiName == DefaultAPIEnum.EMAIL_ID.value && it.isVisible }
            val pIdx =
                fields.indexOfFirst { it.apiName == DefaultAPIEnum.CONTACT_PHONE_NO.value && it.isVisible }
            val emailEmpty = eIdx >= 0 && fields[eIdx].text.trim().isEmpty()
            val phoneEmpty = pIdx >= 0 && fields[pIdx].text.trim().isEmpty()
            if (emailEmpty && phoneEmpty) {
                if (eIdx >= 0) setError(eIdx, "This field is required"); if (pIdx >= 0) setError(
                    pIdx,
                    "This field is required"
                ); valid = false
            }
        }
        // The result is false if any visible field failed; errors stay on the fields for the UI to
        // show.
        return valid
    }

    /**
     * Convert visible fields to API payload entries.
     * Each entry contains apiName, value (raw api value) and message (display friendly value).
     */
    fun buildPayload(): List<Map<String, Any?>> {
        // Hidden fields are left out, and entries keep the list order.
        return fields
            .filter { it.isVisible }
            .map { f ->
                buildMap<String, Any?> {
                    put("apiName", f.apiName)
                    val multiSelected = f.selectedDropdownItems
                    val single = f.selectedDropdownItem
                    when {
                        // Multi-select sends a list of ids and a ", "-joined message, e.g. ["3",
                        // "5"] with "Red, Blue".
                        f.fieldControlName == FieldControlNames.MultiSelect.value && !multiSelected.isNullOrEmpty() -> {
                            val ids = multiSelected.map { it.id }
                            val displays = multiSelected.map { it.displayName }.joinToString(", ")
                            put("value", ids)
                            put("message", displays)
                        }

                        // Any field with a selected item sends its id as value and its display
                        // name as message.
                        single != null -> {
                            put("value", single.id)
                            put("message", single.displayName)
                        }

                        // Value is normalized while the message keeps the raw text, so "Yes" gives
                        // value "true" and message "Yes".
                        f.fieldControlName == FieldControlNames.RadioBtn.value -> {
                            val bool =
                                if (f.text.equals("true", true) || f.text.equals("Yes", true)) "true" else "false"
                            put("value", bool)
                            put("message", f.text)
                        }

                        f.fieldControlName == FieldControlNames.CheckBox.value -> {
                            val bool =
                                if (f.text.equals("true", true) || f.text.equals("Yes", true)) "true" else "false"
                            put("value", bool)
                            put("message", f.text)
                        }

                        // The raw ISO text is sent as value; the message is formatted when parsing
                        // succeeds and falls back to the raw text otherwise.
                        f.fieldControlName == FieldControlNames.Date.value -> {
                            put("value", f.text)
                            val d = convertISOStringToZonedDateTime(f.text)
                            val display =
                                d?.let { formatZonedDateTimeToMMDDYYYY(it) } ?: f.text
                            put("message", display)
                        }

                        // Same as Date, but the message also carries the time.
                        f.fieldControlName == FieldControlNames.Datetime.value -> {
                            put("value", f.text)
                            val d = convertISOStringToZonedDateTime(f.text)
                            val display =
                                d?.let { formatZonedDateTimeToMMDDYYYYhhmmA(it) } ?: f.text
                            put("message", display)
                        }

                        else -> {
                            // Everything else, including a dropdown with no resolved item, sends
                            // its text as both value and message.
                            put("value", f.text)
                            put("message", f.text)
                        }
                    }
                }
            }
    }

    /* Cleanup invalid child selections for any child whose parent changed */
    fun validateAndClearInvalidChildSelections(parentApiName: String) {
        // Find any child deps for this parent
        val childDeps = fieldDependencies.filter { it.parentField.apiName == parentApiName }
        // Only dependencies where this field is the parent matter; none means nothing to clear.
        if (childDeps.isEmpty()) return
        var anyCleared = false

        for (dep in childDeps) {
            val childApi = dep.childField.apiName
            // A child that is not in the form is skipped.
            val childIndex = fields.indexOfFirst { it.apiName == childApi }.takeIf { it >= 0 } ?: continue
            val childField = fields[childIndex]

            // A hidden parent leaves its children untouched.
            val parentField = fields.firstOrNull { it.apiName == dep.parentField.apiName && it.isVisible } ?: continue
            // The parent's id falls back to its defaultValue, matching how getPrechatDropdownItems
            // filters the child's options.
            val parentSelectedId = parentField.selectedDropdownItem?.id ?: parentField.defaultValue

            if (parentSelectedId.isNullOrBlank()) continue

            // With no mapping for the parent's id, the child keeps its selection, just as its
            // options then come from the REST endpoint.
            val mapping = dep.dependencyMapping.firstOrNull { it.parentFieldOptionId.toString() == parentSelectedId } ?: continue
            val allowedChildIds = mapping.childFieldOptionId.map { it.toString() }.toSet()

            var mutated = false
            // An empty mapping means the parent allows no child options, so any child selection or
            // text is cleared.
            if (mapping.childFieldOptionId.isEmpty()) {
                when (childField.fieldControlName) {
                    FieldControlNames.DropDown.value -> {
                        val currentItem = childField.selectedDropdownItem
                        if (currentItem != null || childField.text.isNotBlank()) {
                            fields[childIndex] = childField.copy(
                                text = "",
                                selectedDropdownItem = null
                            )
                            errorForField[childField.apiName] = null
                            mutated = true
                        }
                    }
                    FieldControlNames.MultiSelect.value -> {
                        val currentItems = childField.selectedDropdownItems.orEmpty()
                        if (currentItems.isNotEmpty() || childField.text.isNotBlank()) {
                            fields[childIndex] = childField.copy(
                                selectedDropdownItems = null,
                                text = ""
                            )
                            errorForField[childField.apiName] = null
                            mutated = true
                        }
                    }
                }
            } else {
                when (childField.fieldControlName) {
                    FieldControlNames.DropDown.value -> {
                        val currentItem = childField.selectedDropdownItem
                        // A single child is cleared only when its id is outside the allowed set:
                        // allowed {10, 11} with child 12 clears it.
                        if (currentItem != null && currentItem.id !in allowedChildIds) {
                            fields[childIndex] = childField.copy(
                                text = "",
                                selectedDropdownItem = null
                            )
                            errorForField[childField.apiName] = null
                            mutated = true
                        }
                    }
                    FieldControlNames.MultiSelect.value -> {
                        val current = childField.selectedDropdownItems.orEmpty()
                        if (current.isNotEmpty()) {
                            // A multi-select child is pruned: [10, 12] with allowed {10, 11}
                            // becomes [10] and text "10"; if all are removed the list becomes
                            // null.
                            val filtered = current.filter { it.id in allowedChildIds }
                            if (filtered.size != current.size) {
                                fields[childIndex] = childField.copy(
                                    selectedDropdownItems = filtered.ifEmpty { null },
                                    text = filtered.joinToString(",") { it.id }
                                )
                                errorForField[childField.apiName] = null
                                mutated = true
                            }
                        }
                    }
                }
            }

            if (mutated) {
                anyCleared = true
            }
        }

        /* Re-apply display conditions after mutation */
        if (anyCleared) {
            // Visibility is recomputed first because cleared children may hide their own
            // dependents.
            applyDisplayConditions()
            /* Cascade further (multi-level) by running cleanup for each child as a new parent */
            for (dep in childDeps) {
                // Each child then acts as a parent; the recursion only goes deeper when something
                // was cleared, so it stops once a level leaves everything unchanged.
                validateAndClearInvalidChildSelections(dep.childField.apiName)
            }
        }
    }

    /** Centralized dropdown validation hook. Keeps per-field error state and returns validity. */
    fun validateDropdownField(apiName: String, item: DropdownItemModel?): Boolean {
        // A whitespace-only id fails; only errorForField is written, while the field's own isValid
        // and errorMessage stay as they are.
        val ok = !item?.id?.trim().isNullOrEmpty()
        errorForField[apiName] = if (ok) null else "This field is required"
        return ok
    }

    /** Centralized multi-select validation hook. Keeps per-field error state and returns validity. */
    fun validateMultiSelectField(apiName: String, items: List<DropdownItemModel>?): Boolean {
        // Null and an empty list both fail; like the dropdown hook, this touches only
        // errorForField.
        val ok = !items.isNullOrEmpty()
        errorForField[apiName] = if (ok) null else "This field is required"
        return ok
    }
}
