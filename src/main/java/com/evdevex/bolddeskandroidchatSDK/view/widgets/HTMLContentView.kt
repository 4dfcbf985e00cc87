/*
 * Turns an HTML string into a vertical stack of Compose widgets. preprocessHtml first rewrites the
 * markup with regexes. splitHtmlBlocks then walks the Jsoup body tree and cuts it into ordered
 * image, code and HTML blocks, so images and pre sections leave the rich-text stream.
 * HTMLContentView remembers that list, keyed on html and maxLines, and renders the blocks in
 * document order: images through ComposeImageView, code through ComposeCodeBlock, and HTML through
 * a TextView wrapper. The tooltip variant is used only for the last non-blank HTML block, and only
 * when a tooltip message is given.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * HTMLContentView renders HTML with formatting and images. It splits <img> out into ComposeImageView,
 * wraps code blocks in Box(Monospace), and falls back to an AndroidView(TextView) for rich text.
 * It also registers a LinkMovementMethod so links are clickable.
 */
@Composable
fun HTMLContentView(
    html: String,
    modifier: Modifier = Modifier,
    textColor: Color,
    contentAlignment: ContentTextAlignment = ContentTextAlignment.LEFT,
    fontStyle: ContentFontStyle = ContentFontStyle.BODY_MEDIUM,
    maxLines: Int? = null,
    customTooltipMessage: String? = null,
    isBold: Boolean = false
) {
    // Preprocess and split out blocks:
    val blocks by remember(html, maxLines) { mutableStateOf(splitHtmlBlocks(preprocessHtml(html))) }

    // spacedBy(0.dp) stacks the blocks with no gap, so any space between an image, a code box and
    // text comes from the blocks themselves.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.Start) {
        // Determine the last Html block index so we can attach the customTooltipMessage only to the final html segment
        val lastHtmlIndex = blocks.indexOfLast { it is Block.Html && it.html.isNotBlank() }
        // idx counts positions in the whole block list, images and code included, which is the
        // same list lastHtmlIndex was computed over; for [Html, Image, Html] lastHtmlIndex is 2,
        // so only the third block can get the tooltip.
        blocks.forEachIndexed { idx, block ->
            when (block) {
                is Block.Image -> {
                    // The block's name attribute, not its alt text, is passed as the description.
                    CommonWidgets.ComposeImageView(
                        urlStr = block.url,
                        description = block.name
                    )
                }
                is Block.Code -> {
                    ComposeCodeBlock(code = block.code)
                }
                is Block.Html -> {
                    if (block.html.isBlank()) return
                    val isLastHtml = (idx == lastHtmlIndex)
                    // The tooltip path needs a non-empty message and the last HTML block; every
                    // other HTML block goes to CompactHtmlView, which is the only path that
                    // receives maxLines and isBold.
                    if (!customTooltipMessage.isNullOrEmpty() && isLastHtml) {
                        HtmlViewWithTooltip(
                            html = block.html,
                            textColor = textColor,
                            contentAlignment = contentAlignment,
                            fontStyle = fontStyle,
                            customTooltipMessage = customTooltipMessage
                        )
                    } else {
                        CompactHtmlView(
                            html = block.html,
                            textColor = textColor,
                            contentAlignment = contentAlignment,
                            fontStyle = fontStyle,
                            maxLines = maxLines,
                            isBold = isBold
                        )
                    }
                }
            }
        }
    }
}

// 1) Preprocess any <div><img.../></div> → <img.../> (remove the div wrapper)
// 2) Convert style="text-decoration: underline" into <u></u>
private fun preprocessHtml(html: String): String {
    // The steps run in a fixed order: unwrap images, rewrite underline spans, then trim; e.g.
    // "<div> <img src=\"a.png\"> </div>" becomes "<img src=\"a.png\">".
    var result = html
    // Remove div wrapper around images
    val imgInDiv = Regex("<div>\\s*(<img [^>]+>)\\s*</div>", RegexOption.IGNORE_CASE)
    // $1 is the captured img tag, so only a div whose sole content is one img plus whitespace is
    // unwrapped; a div holding anything else is left as is.
    result = imgInDiv.replace(result, "$1")
    // Convert underline style spans to <u>
    val underlineStyle = Regex("<span[^>]*style=[\"'][^\"'>]*text-decoration:\\s*underline;?[^\"'>]*[\"'][^>]*>")
    // Only opening span tags whose style contains text-decoration: underline are matched; e.g.
    // <span style="color:red; text-decoration: underline"> becomes <u>.
    // Each closing span is paired with its opening tag, so only the close of an underline span
    // becomes </u> and other spans, nested ones included, keep their own.
    val openSpans = ArrayDeque<Boolean>()
    result = Regex("</?span\\b[^>]*>").replace(result) { tag ->
        if (!tag.value.startsWith("</")) {
            openSpans.addLast(underlineStyle.matches(tag.value))
            if (openSpans.last()) "<u>" else tag.value
        } else if (openSpans.removeLastOrNull() == true) "</u>" else tag.value
    }
    // Strip trailing whitespace, then any leading/trailing newlines or spaces/tabs/carriage returns around the HTML
    result = result.trimEnd()
    // trimEnd has already removed any trailing whitespace, so this predicate trim mainly strips
    // leading newlines, spaces, tabs and carriage returns.
    result = result.trim { it == '\n' || it == ' ' || it == '\t' || it == '\r' }
    return result
}

// Split raw HTML into Images, Code blocks and remaining HTML (excluding <img> and <pre> from HTML).
private fun splitHtmlBlocks(html: String): List<Block> {
    // parseBodyFragment places the fragment inside a body element, so body().childNodes() below
    // yields its top-level nodes.
    val doc = Jsoup.parseBodyFragment(html.trim())
    val results = mutableListOf<Block>()
    // Holds the HTML serialized since the last image or code block; visit appends to it and
    // flushSegment empties it.
    val segment = StringBuilder()

    // Called before each image or code block and once at the end, which keeps blocks in document
    // order; e.g. "<p>a</p>\n " is stored as "<p>a</p>", and a whitespace-only segment yields no
    // block.
    fun flushSegment() {
        // Trim trailing newlines and spaces for HTML blocks so trailing breaks don't create extra blanks
        val cleaned = segment.toString().replace(Regex("[\\s\\n\\r]+$"), "")
        if (cleaned.isNotBlank()) {
            results += Block.Html(cleaned)
        }
        segment.setLength(0)
    }

    // A depth-first walk. An img or pre nested inside another element is reached after that
    // element's opening tag is already in segment, so the element is split across two Html blocks;
    // e.g. "<p>a<img src=x>b</p>" gives Html "<p>a", Image, Html "b</p>".
    fun visit(node: Node) {
        when (node) {
            is Element -> {
                // If this is an <img>, flush any accumulated HTML, then push ImageBlock
                if (node.normalName() == "img") {
                    flushSegment()
                    // Resolve absolute URL if "src" is relative:
                    val rawSrc = node.absUrl("src")
                    // Jsoup's absUrl returns an empty string when it cannot build an absolute URL,
                    // for example a relative src with no base URI, so the raw attribute is used
                    // instead.
                    val src = if (rawSrc.isNotBlank()) rawSrc else node.attr("src")
                    val alt = node.attr("alt") ?: ""
                    val name = node.attr("name") ?: ""
                    results += Block.Image(url = src, alt = alt, name = name)
                    return
                }
                // Code block: capture the element text and trim trailing breaks
                if (node.normalName() == "pre") {
                    flushSegment()
                    // Only the text of the pre element is kept; any markup inside it is dropped,
                    // and trailing newlines are removed.
                    results += Block.Code(node.text().trimEnd('\n'))
                    return
                }
                // Otherwise: append the opening tag and recursively process children:
                segment.append("<${node.normalName()}")
                for (attr in node.attributes()) {
                    // Escape any quotes in attribute values
                    val escapedValue = attr.value.replace("\"", "&quot;")
                    segment.append(" ${attr.key}=\"$escapedValue\"")
                }
                segment.append(">")
                for (child in node.childNodes()) {
                    visit(child)
                }
                segment.append("</${node.normalName()}>")
            }
            is TextNode -> {
                // Appending the node uses its HTML form, so characters such as < and & in the text
                // stay entity-escaped for HtmlCompat.
                segment.append(node)
            }
            else -> {
                // Skip other node types (comments, etc.)
            }
        }
    }

    // Visit all children of <body>
    for (child in doc.body().childNodes()) {
        visit(child)
    }
    // Flush any trailing HTML
    flushSegment()
    // Blocks appear in source order, which HTMLContentView relies on both for layout and for
    // finding the last HTML block.
    return results
}

/**
 * CompactHtmlView: AndroidView(TextView) rendering an HTML fragment.
 * It wraps its content width unless maxLines is set, in which case it fills the available width.
 */
@Composable
private fun CompactHtmlView(
    html: String,
    textColor: Color,
    contentAlignment: ContentTextAlignment,
    fontStyle: ContentFontStyle,
    maxLines: Int? = null,
    isBold: Boolean = false
) {
    // Only SMALL selects labelSmall; every other ContentFontStyle falls back to bodyMedium.
    val typographyStyle = if (fontStyle == ContentFontStyle.SMALL) {
        MaterialTheme.typography.labelSmall
    } else {
        MaterialTheme.typography.bodyMedium
    }
    // When maxLines is provided, the container should match the parent available width
    val containerModifier = if (maxLines != null) Modifier.fillMaxWidth() else Modifier.wrapContentWidth()
    // factory builds the TextView once. update runs after it and again whenever a captured value
    // changes, and it is the only place the text is set, so changes to html reach the view through
    // update.
    AndroidView(
        factory = { context ->
            TextView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    if (maxLines != null) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                setTextColor(textColor.toArgb())
                textAlignment = if (contentAlignment == ContentTextAlignment.CENTER) {
                    View.TEXT_ALIGNMENT_CENTER
                } else {
                    View.TEXT_ALIGNMENT_TEXT_START
                }
                gravity = if (contentAlignment == ContentTextAlignment.CENTER) {
                    android.view.Gravity.CENTER
                } else {
                    android.view.Gravity.START
                }
                // The TextView's single-argument size setter reads the number as sp; a 14.sp style
                // gives 14f.
                textSize = typographyStyle.fontSize.value
                // Without a movement method, URL spans produced by fromHtml would not respond to
                // taps.
                movementMethod = LinkMovementMethod.getInstance()
                // Extra spacing so lines follow the style's line height
                setLineSpacing(typographyStyle.lineHeight.value - typographyStyle.fontSize.value, 1f)
                // Remove any default padding so we don't force trailing space
                setPadding(0, 0, 0, 0)
                // Apply font face per-view based on bold flag (no global override)
                typeface = if (isBold) {
                    androidx.core.content.res.ResourcesCompat.getFont(context, com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontFamilyConfig.configuredMediumFont)
                } else {
                    androidx.core.content.res.ResourcesCompat.getFont(context, com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontFamilyConfig.configuredRegularFont)
                }

                // With ellipsize END, text longer than maxLines is cut off at the last visible
                // line with an ellipsis.
                if (maxLines != null) {
                    this.maxLines = maxLines
                    this.ellipsize = android.text.TextUtils.TruncateAt.END
                }
            }
        },
        modifier = containerModifier,
        update = { tv ->
            tv.setTextColor(textColor.toArgb())
            if (maxLines != null) {
                // These values are reapplied on each update because factory only sees the values
                // from the first composition.
                tv.maxLines = maxLines
                tv.ellipsize = android.text.TextUtils.TruncateAt.END
            } else {
                tv.ellipsize = null
            }

            val spanned = HtmlCompat.fromHtml(
                html.trim(),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            // Remove a single trailing newline character if the HTML ended with it but kept it in the Spanned
            val finalSpanned = if (spanned.isNotEmpty() && spanned.last() == '\n') {
                // A fragment that ends in a block element can leave a final '\n' in the Spanned,
                // which would show as an empty last line; only one such character is removed.
                spanned.subSequence(0, spanned.length - 1)
            } else {
                spanned
            }
            // Assign the trimmed Spanned as text
            tv.setText(finalSpanned)
            // Apply bold/normal font per view when rendering
            tv.typeface = if (isBold) {
                // The font is resolved again here so that a change to isBold after the first
                // composition takes effect.
                androidx.core.content.res.ResourcesCompat.getFont(tv.context, com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontFamilyConfig.configuredMediumFont)
            } else {
                androidx.core.content.res.ResourcesCompat.getFont(tv.context, com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontFamilyConfig.configuredRegularFont)
            }
            tv.textAlignment = if (contentAlignment == ContentTextAlignment.CENTER) {
                View.TEXT_ALIGNMENT_CENTER
            } else {
                View.TEXT_ALIGNMENT_TEXT_START
            }
            tv.gravity = if (contentAlignment == ContentTextAlignment.CENTER) {
                android.view.Gravity.CENTER
            } else {
                android.view.Gravity.START
            }
            tv.layoutParams = tv.layoutParams?.apply { width = ViewGroup.LayoutParams.WRAP_CONTENT }
                ?: ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
        }
    )
}

/**
 * Shows code in a monospace font on a rounded 8dp background. Padding follows background in the
 * modifier chain, so the 8dp inset is drawn inside the coloured area, and the box wraps its
 * content width instead of filling the row.
 */
@Composable
private fun ComposeCodeBlock(code: String) {
    // Box: background covers only wrap-width; no fillMaxWidth so background matches content width
    Box(
        modifier = Modifier
            .wrapContentWidth()
            .background(ColorTheme.bgPrimary, RoundedCornerShape(8.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = code.trimEnd('\n'),
            color = ColorTheme.textPrimary,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
