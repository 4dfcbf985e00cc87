/*
 * Runs the example host under Robolectric: showChat's intent starts MainActivity, which loads its
 * first screen from the backend stand-in. Each screen reached is saved as a PNG under
 * target/screenshots and its texts are printed; the README's start command runs this class.
 */
package com.evdevex.bolddeskandroidchatSDK

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import example.ExampleHost
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Native graphics mode makes views really draw, so screenshots hold pixels; the qualifiers give a
 * 360 by 720 dp screen at xhdpi, two pixels per dp, so each PNG is 720 by 1440.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ShowChatTest {
    @Test
    fun showChatOpensTheConversationListThenANewChat() {
        // Posts again a Compose dispatch that may have been lost with an earlier test's looper
        // queue, so the screen keeps updating.
        resumeComposeDispatcher()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Starting the example host calls showChat, whose intent Robolectric records instead of
        // launching, so the test builds the activity from that intent.
        val backend = ExampleHost.start(app)
        try {
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val activity = controller.get()

            // The list counts as loaded once "New conversation" shows; the returned texts are
            // saved with the screenshot and then checked.
            val list = waitForTexts(activity) { "New conversation" in it }
            screen(activity, "1-conversation-list", list)
            assertTrue("texts were $list", list.containsAll(listOf("Conversations", "New conversation")))
            assertEquals(BoldDeskChatSDK.SDKScreenState.CONVERSATION_LIST, BoldDeskChatSDK.currentScreenState)

            click(activity, "New conversation")
            val chat = waitForTexts(activity) { "Start chat" in it }
            screen(activity, "2-chat", chat)
            assertTrue("texts were $chat", chat.containsAll(listOf("Demo Support", "Please tell us a little about yourself.")))
            // While the pre-chat form is unanswered, the "Pricing" button must not be offered.
            assertFalse("no sticky button while the pre-chat form waits", "Pricing" in chat)
            assertEquals(BoldDeskChatSDK.SDKScreenState.CHAT_SCREEN, BoldDeskChatSDK.currentScreenState)
            // Finishing and destroying the activity, then running what it posted, must leave the
            // SDK in the CLOSED state.
            activity.finish()
            controller.pause().stop().destroy()
            ShadowLooper.idleMainLooper()
            assertEquals(BoldDeskChatSDK.SDKScreenState.CLOSED, BoldDeskChatSDK.currentScreenState)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun helpTabOpensAnArticleOfACategory() {
        resumeComposeDispatcher()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val backend = ExampleHost.start(app)
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            val activity = controller.get()
            // Waits for the Help tab before clicking it, then for a category, then for an article
            // in that category.
            waitForTexts(activity) { "Help" in it }
            click(activity, "Help")
            val home = waitForTexts(activity) { "Billing" in it }
            screen(activity, "3-knowledge-base", home)
            click(activity, "Billing")
            waitForTexts(activity) { "Download an invoice" in it }
            click(activity, "Download an invoice")
            // Opening the article is recorded by the support SDK under its id, 201 for this
            // article in the example data.
            assertEquals(201, com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK.openedArticleId)
            controller.pause().stop().destroy()
            ShadowLooper.idleMainLooper()
        } finally {
            backend.stop()
        }
    }

    /** Lets the main looper and the background network calls run until the screen shows what is awaited. */
    private fun waitForTexts(activity: Activity, seconds: Int = 30, done: (List<String>) -> Boolean): List<String> {
        // Each round advances the main looper by 100 ms of scheduled time, then sleeps 50 ms of
        // real time so network threads can answer; 30 seconds gives 300 rounds. On timeout the
        // last texts are returned instead of failing, and the caller's assert then prints them.
        var texts = emptyList<String>()
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            texts = texts(activity)
            if (done(texts)) return texts
            Thread.sleep(50)
        }
        return texts
    }

    private fun root(activity: Activity): SemanticsNode {
        // Searches the view tree depth first; the first view that is a Compose root wins.
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Compose measures (and lazy lists compose their rows) when the view draws, so it draws first.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        // The unmerged tree keeps each text on its own node instead of merging it into its
        // clickable parent.
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    /**
     * A node followed by all its descendants, in pre-order.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun texts(activity: Activity): List<String> =
        nodes(root(activity)).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the nearest clickable node that holds the text, or whose child does. */
    private fun click(activity: Activity, text: String) {
        // True if the node or any of its descendants shows exactly this text.
        fun holds(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } || n.children.any { holds(it) }
        // Among clickable nodes that hold the text, the one with the smallest subtree is the
        // innermost, so a button wins over a larger clickable area that also contains it.
        val target = nodes(root(activity)).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && holds(it) }
            .minByOrNull { nodes(it).size }
        // The click action returns true when handled; no match, or a click that is not handled,
        // fails with the text in the message.
        assertTrue("nothing clickable shows \"$text\"", target?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() == true)
    }

    private fun screen(activity: Activity, name: String, texts: List<String>) {
        // Runs pending work first, so the bitmap shows the latest frame; the white fill stands
        // behind transparent areas.
        ShadowLooper.idleMainLooper()
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        decor.draw(Canvas(bmp))
        // The path is relative to the test run's working directory, and mkdirs creates the folder
        // on first use.
        val out = File("target/screenshots/$name.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${out.path}): ${texts.joinToString(" | ")}")
    }
}
