/*
 * Builds a PreChatFormViewModel over a MockWebServer that answers field_dependency with the
 * current dependencies string, agent 7 with Ann, and anything else with a 404. load() parses JSON
 * field strings into PreChatFormField objects, hands them to loadPreChatFields and idles the main
 * looper until isLoading turns false. The tests then change values through updateText and
 * updateSingleSelect and read errors, the payload, visibility and the chat view model's form flag.
 * stop() resets the prefill fields, which are set on the BoldDeskChatSDK object.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.enums.FieldControlNames
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.PreChatFormField
import com.evdevex.bolddeskandroidchatSDK.services.ApiService
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pre-chat form's loading, validation and dependent-field rules. */
@RunWith(RobolectricTestRunner::class)
class PreChatFormViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Answer for field_dependency. A test replaces it before load so the dependency request sees
     * the new value.
     */
    private var dependencies = "[]"
    private lateinit var chatViewModel: ChatViewModel
    private lateinit var vm: PreChatFormViewModel

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.contains("/field_dependency") -> MockResponse().setBody(dependencies)
                request.path!!.contains("/agents/7") -> MockResponse().setBody("""{"displayName":"Ann","id":7}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        BoldDeskChatSDK.configure(context, "app1", server.url("/").toString().trimEnd('/'))
        // systemUserId 7 matches the /agents/7 answer, which the first test expects to appear as
        // the form's agent Ann.
        chatViewModel = ChatViewModel(context).apply { systemUserId = 7 }
        vm = PreChatFormViewModel(ApiService(), "en-US", chatViewModel)
    }

    @After
    fun stop() {
        BoldDeskChatSDK.setPrefillFields()
        server.shutdown()
    }

    /**
     * extra is raw JSON added inside the object and must begin with a comma.
     */
    private fun field(id: Int, apiName: String, control: FieldControlNames, extra: String = "") =
        """{"fieldId":$id,"apiName":"$apiName","labelForAgentPortal":"$apiName","fieldControlName":"${control.value}",
            "isDefaultField":false$extra}"""

    private fun load(vararg fields: String) {
        val api: List<PreChatFormField> = Gson().fromJson("[${fields.joinToString(",")}]", PrechatFieldsTypeToken().type)
        vm.loadPreChatFields(api)
        // Polls up to 750 times with 20 ms sleeps, about 15 seconds at most, and returns as soon
        // as loading ends. Running out of polls does not fail the test by itself.
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!vm.isLoading.value) return
            Thread.sleep(20)
        }
    }

    @Test
    fun validatesRequiredEitherOrFormatsAndBounds() {
        load(
            field(1, "contactName", FieldControlNames.TextBox),
            field(2, "emailId", FieldControlNames.TextBox),
            field(3, "contactPhoneNo", FieldControlNames.TextBox),
            field(4, "code", FieldControlNames.Regex, ""","regex":"^[A-Z]{3}$","customErrorMessage":"Three capitals""""),
            field(5, "qty", FieldControlNames.Numeric, ""","additionalFieldValidation":"{\"minValue\":1,\"maxValue\":5}"""")
        )
        assertEquals("Ann", vm.agent.value?.displayName)

        assertFalse(vm.validateAll())
        assertEquals("This field is required", vm.errorForField["emailId"])
        assertEquals("This field is required", vm.errorForField["contactPhoneNo"])

        vm.updateText("contactName", "Kim")
        vm.updateText("emailId", "kim@")
        // updateText validates at once, so a malformed email shows its error before validateAll
        // runs.
        assertEquals("Invalid email", vm.errorForField["emailId"])
        vm.updateText("emailId", "kim@example.com")
        vm.updateText("code", "abc")
        // 7 is above maxValue 5.
        vm.updateText("qty", "7")
        assertFalse(vm.validateAll())
        // the phone may stay empty once the email is given
        assertNull(vm.errorForField["contactPhoneNo"])
        assertEquals("Three capitals", vm.errorForField["code"])
        assertEquals("Maximum value exceeded", vm.errorForField["qty"])
        assertEquals("Three capitals", vm.fields.first { it.apiName == "code" }.errorMessage)

        vm.updateText("code", "ABC")
        vm.updateText("qty", "3")
        assertTrue(vm.validateAll())
        assertEquals("ABC", vm.buildPayload().first { it["apiName"] == "code" }["value"])
    }

    @Test
    fun parentChangeClearsAChildChoiceTheNewParentDoesNotAllow() {
        // Country option 1 (NO) allows cities 10 and 11, while option 2 (SE) allows only 12.
        dependencies = """[{"fieldDependencyId":1,"parentField":{"fieldId":1,"apiName":"country"},"childField":{"fieldId":2,"apiName":"city"},
            "dependencyMapping":[{"parentFieldOptionId":1,"childFieldOptionId":[10,11]},{"parentFieldOptionId":2,"childFieldOptionId":[12]}],
            "parentOptions":[{"id":1,"name":"NO"},{"id":2,"name":"SE"}],
            "childOptions":[{"id":10,"name":"Oslo"},{"id":11,"name":"Bergen"},{"id":12,"name":"Lund"}]}]"""
        load(field(1, "country", FieldControlNames.DropDown), field(2, "city", FieldControlNames.DropDown))

        vm.updateSingleSelect("country", DropdownItemModel(displayName = "NO", id = "1"))
        // After NO is picked, only Oslo and Bergen are offered.
        assertEquals(listOf("Oslo", "Bergen"), runBlocking { vm.fetchDropdownItems("city", "") }.map { it.displayName })
        vm.updateSingleSelect("city", DropdownItemModel(displayName = "Bergen", id = "11"))

        // Bergen (11) is not in SE's list [12], so the city's choice and text are expected to be
        // cleared.
        vm.updateSingleSelect("country", DropdownItemModel(displayName = "SE", id = "2"))

        val city = vm.fields.first { it.apiName == "city" }
        assertNull(city.selectedDropdownItem)
        assertEquals("", city.text)
    }

    @Test
    fun prefillShowsConditionalFieldsAndSkipsACompleteForm() {
        // The prefill values cover contactName, plan and notes, so every field is filled.
        BoldDeskChatSDK.setPrefillFields(name = "Kim", chatFields = mapOf("plan" to "pro", "notes" to "vip"))
        chatViewModel.showPreChatForm.value = true
        // Shows notes only when plan equals pro. Like additionalFieldValidation, it is an escaped
        // JSON string.
        val shownForPro = ""","displayCondition":"{\"condition\":\"and\",\"rules\":[{\"type\":\"field\",\"field\":\"plan\",\"value\":[\"pro\"],\"operator\":\"equal\"}]}""""

        load(
            field(1, "contactName", FieldControlNames.TextBox),
            field(2, "plan", FieldControlNames.TextBox),
            field(3, "notes", FieldControlNames.TextBox, shownForPro)
        )

        assertTrue(vm.fields.first { it.apiName == "notes" }.isVisible)
        assertEquals("vip", vm.fields.first { it.apiName == "notes" }.text)
        // With every field filled from prefill, the form is expected to be hidden on the chat view
        // model.
        assertFalse(chatViewModel.showPreChatForm.value)
    }
}
