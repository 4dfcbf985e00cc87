/*
 * Checks that AttachmentPicker still uploads a camera photo when the composition is saved and
 * restored between launching the camera and getting its result. A custom ActivityResultRegistry
 * records the request code of each launch instead of starting anything. The test later dispatches
 * a success result to that code itself. StateRestorationTester recreates the content in between,
 * so the result reaches the restored picker, which must still hand over the photo's URI.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import android.Manifest
import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.evdevex.bolddeskandroidchatSDK.resumeComposeDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadBottomSheetTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun photoTakenWhileTheScreenIsRecreatedIsStillUploaded() {
        val launched = mutableListOf<Int>()
        // onLaunch only records the request code, so no camera activity runs.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                launched += requestCode
            }
        }
        // Provided through LocalActivityResultRegistryOwner, so the picker's launchers register
        // with this registry.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        // The camera permission is granted beforehand, so the tap launches the camera instead of
        // reaching cameraDenied.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        val uploaded = mutableListOf<Uri>()
        val restoration = StateRestorationTester(rule)
        resumeComposeDispatcher()
        restoration.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                AttachmentPicker(visible = true, onDismiss = {}, onUploadFile = { uploaded += it }, cameraDenied = {})
            }
        }

        // the tile above the "Camera" label, which shows the camera icon, takes the tap
        rule.onNodeWithText("\ue829").performClick()
        // Saves and restores the state, recreating the picker while the camera request is still
        // pending.
        restoration.emulateSavedInstanceStateRestore()
        // Dispatches true to the single recorded launch as if a photo was taken, after the picker
        // has been recreated.
        rule.runOnIdle { registry.dispatchResult(launched.single(), true) }

        // The uploaded URI comes from the app's FileProvider authority, so the restored picker
        // still knew the file it had prepared for the camera.
        assertEquals("com.evdevex.bolddeskandroidchatSDK.fileprovider", uploaded.single().authority)
    }
}
