/*
 * A Material3 button that follows its own keyboard focus and switches its container, content and
 * border colors to match. The focus callback passed to buttonNavigable writes a remembered flag,
 * and each recomposition picks the focused or initial color set from that flag. If either border
 * color is not transparent, a 2dp border is drawn around the button and the minimum interactive
 * size is removed. The content lambda receives the current content color, and the previews render
 * the button inside AppTheme.
 */
package com.dorritix.realcompose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorritix.realcompose.theme.AppTheme

/**
 * A custom button composable that allows navigation by the keyboard
 */
@Composable
fun NavigableButton(
    onClick: () -> Unit,
    focusParams: FocusNavigationParams,
    modifier: Modifier = Modifier,
    initialContainerColor: Color = AppTheme.colors.buttonUnfocusedContainerColor,
    focusedContainerColor: Color = AppTheme.colors.buttonFocusedContainerColor,
    initialContentColor: Color = AppTheme.colors.buttonUnfocusedContentColor,
    focusedContentColor: Color = AppTheme.colors.buttonFocusedContentColor,
    initialBorderColor: Color = Color.Transparent,
    focusedBorderColor: Color = Color.Transparent,
    shape: Shape = ButtonDefaults.shape,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    borderPadding: Dp = 0.dp,
    content: @Composable RowScope.(Color) -> Unit,
) {
    // Only the focus callback writes this flag, so the button starts in the unfocused colors until
    // focus arrives.
    var isFocused by remember { mutableStateOf(false) }
    val containerColor = if (isFocused) focusedContainerColor else initialContainerColor
    val borderColor = if (isFocused) focusedBorderColor else initialBorderColor
    val contentColor = if (isFocused) focusedContentColor else initialContentColor
    // Both colors are checked so the border and its padding stay in the layout in both states. For
    // example, with initial Transparent and focused insetFocusedColor, an invisible border is
    // drawn while unfocused, so the size does not jump on focus.
    val hasBorder = focusedBorderColor != Color.Transparent || initialBorderColor != Color.Transparent

    // A bordered button drops the minimum interactive size so the border hugs the button
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides (if (hasBorder) Dp.Unspecified else LocalMinimumInteractiveComponentSize.current)
    ) {
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = containerColor, contentColor = contentColor
            ),
            modifier = modifier
                .buttonBorder(hasBorder, shape, borderPadding, borderColor)
                .buttonNavigable(focusParams = focusParams) {
                    // Writing the state triggers recomposition, which is how the new colors reach
                    // Button.
                    isFocused = it.isFocused
                },
            shape = shape,
            contentPadding = contentPadding,
        ) {
            // Passing contentColor lets the content tint its own children to the same
            // focus-dependent color.
            content(contentColor)
        }
    }
}

/**
 * The border is applied before the padding, so the stroke traces the outer shape and the padding
 * insets the button inside it. With the default 0.dp, the 2dp stroke overlaps the button's edge.
 */
private fun Modifier.buttonBorder(hasBorder: Boolean, shape: Shape, padding: Dp, color: Color): Modifier =
    this.then(
        if (hasBorder) Modifier.border(BorderStroke(2.dp, color), shape).padding(padding) else Modifier
    )

@Composable
@Preview
private fun PreviewNoFocus() {
    AppTheme(isSystemInDarkTheme()) {
        PreviewNavigableButton()
    }
}


@Composable
@Preview
private fun PreviewFocus() {
    AppTheme(isSystemInDarkTheme()) {
        // A non-transparent focused border turns on hasBorder, so this preview shows the bordered
        // layout.
        PreviewNavigableButton(focusedBorderColor = AppTheme.colors.insetFocusedColor)
    }
}

@Composable
internal fun PreviewNavigableButton(focusRequester: FocusRequester = remember { FocusRequester() }, focusedBorderColor: Color = Color.Transparent) {
    // check throws IllegalStateException when this is called outside preview or inspection mode.
    check(LocalInspectionMode.current) { "Should only be used in preview mode" }

    NavigableButton(
        onClick = { },
        focusParams = FocusNavigationParams.single(focusRequester),
        focusedBorderColor = focusedBorderColor
    ) {
        Column {
            Text(text = "Navigable Button")
        }
    }
}
