/*
 * Composes HTMLContentView and inspects the Android TextView it puts in the view tree. It checks
 * that an underline from an outer span covers exactly its own text, even when a plain span is
 * nested inside it.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createComposeRule
import com.evdevex.bolddeskandroidchatSDK.resumeComposeDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HTMLContentViewTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Walks the view hierarchy depth first and collects every TextView, so the test can find the
     * one HTMLContentView created.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun underlineSpanEndsAtItsOwnCloseAroundNestedSpans() {
        lateinit var root: View
        resumeComposeDispatcher()
        rule.setContent {
            // Captures the composition's host view, which is searched for the TextView after
            // composing.
            root = LocalView.current
            HTMLContentView("<span style=\"text-decoration: underline\">a <span>b</span> c</span> d", textColor = Color.Black)
        }
        // Lets the view be created and its text set before it is read.
        rule.waitForIdle()

        // Exactly one TextView is expected, and its text must be Spanned to carry the styling.
        val text = textViews(root).single().text as Spanned
        assertEquals("a b c d", text.toString())
        val underline = text.getSpans(0, text.length, UnderlineSpan::class.java).single()
        // If the inner span's close ended the underline, it would stop after b. It must run to the
        // outer close, covering a b c but not the trailing d.
        assertEquals("a b c", text.subSequence(text.getSpanStart(underline), text.getSpanEnd(underline)).toString())
    }
}
