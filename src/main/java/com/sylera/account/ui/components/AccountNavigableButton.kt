/*
 * Draws a focusable button with an optional leading icon followed by an uppercased, localized
 * label. NavigableButton owns focus handling and passes the current content color into the content
 * lambda, which tints both the icon and the text. The focus parameters and the caller's click
 * handler go through to NavigableButton unchanged.
 */
package com.sylera.account.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.FocusNavigationParams
import com.dorritix.realcompose.localizedUppercase
import com.dorritix.realcompose.NavigableButton
import com.dorritix.realcompose.theme.ARTypographyTokens

/**
 * Lower bound on button width, applied after the caller's modifier so that buttons with short
 * labels still keep this width.
 */
private val MinWidth = 190.dp
private val IconSize = 24.dp
private val IconLabelGap = 8.dp
private val ContentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)

@Composable
internal fun AccountNavigableButton(
    onClick: () -> Unit,
    focusParams: FocusNavigationParams,
    icon: ImageVector?,
    @StringRes textResId: Int,
    modifier: Modifier = Modifier,
) {
    NavigableButton(
        onClick = onClick,
        focusParams = focusParams,
        contentPadding = ContentPadding,
        modifier = modifier.widthIn(min = MinWidth),
    ) { contentColor ->
        icon?.let {
            // contentDescription is null, so accessibility services get only the label text.
            Icon(
                imageVector = it,
                contentDescription = null,
                modifier = Modifier.size(IconSize),
                tint = contentColor,
            )
            // Emitted only with an icon, so a label without an icon has no leading gap.
            Spacer(Modifier.width(IconLabelGap))
        }
        // The string is resolved from resources on each composition and then uppercased with
        // localizedUppercase.
        ARText(
            text = stringResource(textResId).localizedUppercase(),
            style = ARTypographyTokens.voiceCommand,
            color = contentColor,
        )
    }
}
