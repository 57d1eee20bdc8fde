package com.dorritix.realcompose

import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.datasource.LoremIpsum
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritix.realcompose.AutoScrollTextHeightSpec.Auto
import com.dorritix.realcompose.AutoScrollTextHeightSpec.Lines
import com.dorritix.realcompose.theme.AppTheme
import kotlin.math.roundToInt

/**
 * Displays text that automatically scrolls within a constrained height.
 *
 * This composable is designed for scenarios where the target container has a fixed height
 * (e.g., within a `LazyColumn` or a `Box` with `Modifier.height()`), and the displayed text
 * might exceed this height. It measures the text content and adjusts the visible portion
 * to fit within the specified `heightSpec`, dropping leading lines so the end of the text stays visible.
 *
 * Think of this as a simpler, non-interactive scroller.
 *
 * @param text The string to be displayed.
 * @param heightSpec Specifies how the text's height should be calculated and constrained.
 * See [AutoScrollTextHeightSpec].
 * @param modifier [Modifier] to be applied to the layout.
 * @param allowCopyToClipboard Currently unused. Intended to allow copying text. (default: `false`).
 * @param fontWeight The font weight of the text. (default: `FontWeight.Bold`).
 * @param color The color of the text. (default: `AppTheme.colors.regularText`).
 * @param fontSize The size of the text. (default: `32.sp`).
 * @param lineHeight The line height for text. (default: `fontSize` value).
 * @param letterSpacing The letter spacing for text. (default: `TextUnit.Unspecified`).
 * @param textAlign The alignment of the text within its bounds. (default: `TextAlign.Center`).
 */
@Composable
fun AutoScrollText(
    text: String,
    heightSpec: AutoScrollTextHeightSpec,
    modifier: Modifier = Modifier,
    allowCopyToClipboard: Boolean = false,
    fontWeight: FontWeight? = FontWeight.Bold,
    color: Color = AppTheme.colors.regularText,
    fontSize: TextUnit = 32.sp,
    lineHeight: TextUnit = fontSize,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Center
) {
    val textMeasurer = rememberTextMeasurer()
    
    // Explicit parameters override the ambient text style. The same style is used for measuring
    // and for drawing, so the line breaks agree between the two.
    val textStyle: TextStyle = LocalTextStyle.current.copy(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight
    )
    
    SubcomposeLayout(modifier = modifier) { constraints ->
        val textLayoutResult = textMeasurer.measure(
            text = text,
            style = textStyle,
            constraints =
                constraints.copy(
                    maxHeight = Int.MAX_VALUE,
                ),
        )

        // clipAt is the number of leading lines to drop; 0 means nothing is dropped.
        val clipAt = getClippedLineCount(textLayoutResult, heightSpec, constraints)

        val clippedText =
            when {
                // Dropping whole lines keeps the tail of the text visible. The substring starts at
                // the first character of line clipAt, so with 7 lines and clipAt 4 the last 3
                // lines remain.
                clipAt > 0 && clipAt < textLayoutResult.lineCount ->
                    text.substring(
                        textLayoutResult.getLineStart(
                            clipAt,
                        ),
                    )

                // A clipAt equal to or above lineCount matches neither branch and yields null, so
                // nothing is drawn.
                clipAt == 0 -> text
                else -> null
            }
        
        // Null or empty text lays out at zero size instead of subcomposing an empty Text.
        if (clippedText == null || clippedText.isEmpty()) {
            layout(0, 0) { }
        } else {
            // Measure the text to know it's exact size
            val placeable =
                subcompose(null) {
                    Text(
                        text = clippedText,
                        style = textStyle,
                    )
                }
                    .first()
                    .measure(constraints)

            val extraHeight = getExtraHeight(textLayoutResult, heightSpec)
            // The extra height is split evenly above and below the text, which keeps the block
            // vertically centred.
            layout(placeable.width, placeable.height + extraHeight) {
                placeable.place(
                    x = 0,
                    y = extraHeight / 2,
                )
            }
        }
    }
}

private fun getClippedLineCount(
    textLayoutResult: TextLayoutResult,
    spec: AutoScrollTextHeightSpec,
    constraints: Constraints
): Int {
    return when (spec) {
        Auto -> {
            // Auto drops the overflow beyond the incoming maxHeight. With a 40px maxHeight and
            // 100px of text, 60px overflows, and every line that starts above y=60 is
            // dropped.
            val clippedHeight = textLayoutResult.size.height - constraints.maxHeight
            if (clippedHeight > 0) {
                // The line that straddles the cut is also dropped, so a partly hidden line is
                // never shown at the top; a line starting exactly at the cut is kept.
                val cutLine = textLayoutResult.getLineForVerticalPosition(clippedHeight.toFloat())
                if (textLayoutResult.getLineTop(cutLine) >= clippedHeight) cutLine else cutLine + 1
            } else {
                0
            }
        }

        is Lines -> {
            // Lines keeps at most spec.count lines. With 5 lines and count 3, the first 2 are
            // dropped.
            val remainder = textLayoutResult.lineCount - spec.count
            if (remainder > 0) {
                remainder
            } else {
                0
            }
        }
    }
}

private fun getExtraHeight(
    textLayoutResult: TextLayoutResult,
    spec: AutoScrollTextHeightSpec
): Int {
    return when (spec) {
        Auto -> 0
        is Lines -> {
            // Padding applies only when the text is shorter than the requested line count. The
            // lineCount > 0 check prevents a division by zero below.
            if (spec.addExtraSpace && textLayoutResult.lineCount > 0 && textLayoutResult.lineCount < spec.count) {
                val extraLines = spec.count - textLayoutResult.lineCount
                // This uses the average line height of the measured text. With 2 lines in 80px and
                // count 5, the padding is 3 × 40 = 120px.
                val lineHeight = textLayoutResult.size.height / textLayoutResult.lineCount.toFloat()
                (extraLines * lineHeight).roundToInt()
            } else {
                0
            }
        }
    }
}

@Preview(
    showBackground = true,
)
@Composable
private fun AutoScrollTextFixedLinesPreview(
    @PreviewParameter(LoremIpsum::class) text: String
) {
    AutoScrollText(
        text = text,
        heightSpec = Lines(3)
    )
}

@Preview(
    showBackground = true,
)
@Composable
private fun AutoScrollTextFixedLinesWithExtraSpacePreview(
    @PreviewParameter(LoremIpsum::class) text: String
) {
    AutoScrollText(
        text = "Line1\nLine2",
        heightSpec = Lines(5, addExtraSpace = true)
    )
}

@Preview(
    showBackground = true,
    heightDp = 36,
)
@Composable
private fun AutoScrollTextAutoLinesPreviewSmallHeight(
    @PreviewParameter(LoremIpsum::class) text: String
) {
    AutoScrollText(
        text = text,
        heightSpec = Auto,
        modifier = Modifier.height(36.dp)
    )
}

@Preview(
    showBackground = true,
)
@Composable
private fun AutoScrollTextAutoLinesPreview(
    @PreviewParameter(LoremIpsum::class) text: String
) {
    AutoScrollText(
        text = text,
        heightSpec = Auto
    )
}
