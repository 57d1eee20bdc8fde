/*
 * Builds themed text buttons. MediumButton turns a ButtonStyle into ARTextButton's choked flag,
 * and ARTextButton picks a filled Material Button or an OutlinedButton, giving both the same
 * padding and label.
 */
package com.dorritix.realcompose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorritix.realcompose.theme.AppTheme

/**
 * How a button stands out: a PRIMARY button is filled, a SECONDARY one only outlined.
 */
enum class ButtonStyle { PRIMARY, SECONDARY }

/**
 * A text button of medium size in the given [style].
 */
@Composable
fun MediumButton(
    text: String,
    style: ButtonStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) = ARTextButton(text = text, onClick = onClick, modifier = modifier, choked = style == ButtonStyle.PRIMARY)

/**
 * A button that shows [text] in upper case: filled when [choked], else outlined; [large] gives it
 * a larger text and padding.
 */
@Composable
fun ARTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    choked: Boolean = false,
) {
    // large gives 32 dp of padding at the sides and 16 dp above and below; otherwise Material's
    // default content padding applies.
    val padding = if (large) PaddingValues(horizontal = 32.dp, vertical = 16.dp) else ButtonDefaults.ContentPadding
    // Built once and placed in whichever button is chosen: 24 sp text when large, else 20 sp, in
    // onProgress on the filled button and in regularText on the outlined one.
    val label: @Composable () -> Unit = {
        ARText(text = text.localizedUppercase(), fontSize = if (large) 24.sp else 20.sp, color = if (choked) AppTheme.colors.onProgress else AppTheme.colors.regularText)
    }
    // MediumButton with PRIMARY arrives here with choked true and large false, which gives a
    // progress-filled button with default padding.
    if (choked) {
        Button(
            onClick = onClick,
            modifier = modifier,
            colors = ButtonDefaults.buttonColors(containerColor = AppTheme.colors.progress),
            contentPadding = padding,
        ) { label() }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            border = BorderStroke(2.dp, AppTheme.colors.regularText),
            contentPadding = padding,
        ) { label() }
    }
}
