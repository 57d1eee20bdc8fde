package com.dorritix.realcompose

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.dorritix.common.ui.toast.showToastMessage
import com.dorritix.realcompose.theme.AppTheme

/**
 * ARText is a composable function for displaying text with default display sizing and styling.
 *
 * @param text The text to be displayed.
 * @param modifier The modifier to apply to this layout node.
 * @param allowCopyToClipboard Whether the text should support copying to the clipboard.
 * @param fontWeight The font weight of the text. Defaults to [FontWeight.Bold].
 * @param color The color of the text.
 * @param fontSize The size of the text.
 * @param lineHeight The height of each line of text.
 * @param letterSpacing The spacing between letters in the text.
 * @param textAlign The alignment of the text within its container.
 */
@Composable
fun ARText(
    text: String,
    modifier: Modifier = Modifier,
    allowCopyToClipboard: Boolean = false,
    fontWeight: FontWeight? = FontWeight.Bold,
    color: Color = AppTheme.colors.regularText,
    fontSize: TextUnit = 32.sp,
    lineHeight: TextUnit = fontSize,
    maxLines: Int = Int.MAX_VALUE,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Center
) {
    // Runs once per change of fontSize or lineHeight, after composition, so a failed check throws
    // from the effect rather than during layout. Lines must be at least as tall as the glyphs; the
    // default lineHeight equals fontSize, so it passes (32.sp >= 32.sp). Both values must use the
    // same unit, since TextUnit comparison requires matching types.
    LaunchedEffect(fontSize, lineHeight) {
        require(lineHeight >= fontSize)
    }
    Text(
        modifier = modifier.copyToClipboard(AnnotatedString(text), allowCopyToClipboard),
        text = text,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines
    )
}

/**
 * ARText is a composable function for displaying AnnotatedString text with default display sizing and styling.
 *
 * @param text The AnnotatedString to be displayed.
 * @param modifier The modifier to apply to this layout node.
 * @param allowCopyToClipboard Whether the text should support copying to the clipboard.
 * @param fontWeight The font weight of the text. Defaults to [FontWeight.Bold].
 * @param color The color of the text.
 * @param fontSize The size of the text.
 * @param lineHeight The height of each line of text.
 * @param letterSpacing The spacing between letters in the text.
 * @param textAlign The alignment of the text within its container.
 */
@Composable
fun ARText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    allowCopyToClipboard: Boolean = false,
    fontWeight: FontWeight? = FontWeight.Bold,
    color: Color = AppTheme.colors.regularText,
    fontSize: TextUnit = 32.sp,
    lineHeight: TextUnit = fontSize,
    maxLines: Int = Int.MAX_VALUE,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Center
) {
    // Same rule as the String overload: lineHeight must be at least fontSize, in the same unit,
    // and it is checked again only when either value changes.
    LaunchedEffect(fontSize, lineHeight) {
        require(lineHeight >= fontSize)
    }
    Text(
        modifier = modifier.copyToClipboard(text, allowCopyToClipboard),
        text = text,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * ARText is a composable function for displaying text with custom text styling and default display sizing.
 *
 * @param text The text to be displayed.
 * @param modifier The modifier to apply to this layout node.
 * @param style The text style to apply.
 * @param color The color of the text.
 * @param allowCopyToClipboard Whether the text should support copying to the clipboard.
 */
@Composable
fun ARText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = AppTheme.colors.regularText,
    allowCopyToClipboard: Boolean = false,
    maxLines: Int = Int.MAX_VALUE
) {
    // The check reads the values from the style, so the style must set both fontSize and
    // lineHeight in the same unit, with lineHeight at least fontSize.
    LaunchedEffect(style.fontSize, style.lineHeight) {
        require(style.lineHeight >= style.fontSize)
    }
    Text(
        modifier = modifier.copyToClipboard(AnnotatedString(text), allowCopyToClipboard),
        text = text,
        color = color,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        style = style
    )
}

@Composable
@Deprecated(
    "Use LocalClipboard instead which supports suspend functions",
    ReplaceWith("LocalClipboard", "androidx.compose.ui.platform.LocalClipboard")
)
/**
 * Returns this modifier unchanged when disabled, so non-copyable text gets no click handling and
 * no extra semantics.
 */
private fun Modifier.copyToClipboard(text: AnnotatedString, enabled: Boolean): Modifier {
    if (!enabled) return this
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // Appended after the caller's modifiers, so the click target covers whatever size and padding
    // the caller has already applied.
    return then(Modifier.clickable {
        // The full AnnotatedString is copied, including its spans.
        clipboardManager.setText(text)
        // Confirmation toast only below Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Only the plain characters are formatted into the message; spans are dropped. From
            // Android 13 the system shows its own clipboard confirmation, so a toast there would
            // duplicate it.
            context.showToastMessage(context.getString(R.string.libs_real_compose_copied_to_clipboard_format, text.text))
        }
    })
}
