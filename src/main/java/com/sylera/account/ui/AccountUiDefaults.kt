/*
 * Shared Compose pieces for account screens: a button wrapper, back and login presets, a bordered
 * circle container, a logo inside that circle, and a workspace label row. BackButton and
 * LoginButton pass through ActionButton, each adding a fixed string resource and test tag, while
 * AriLogo is drawn through Circle. Every composable chains its own testTag onto the modifier the
 * caller passes in.
 */
package com.sylera.account.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CorporateFare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.sylera.account.R
import com.sylera.account.ui.components.AccountNavigableButton
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.FocusNavigationParams
import com.dorritix.realcompose.rememberFocusNavigationParams
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme

/**
 * Stateless holder, so the functions keep nothing between recompositions.
 */
internal object AccountUiDefaults {

    /**
     * The focusParams default is remembered in the caller's composition, so each call site without
     * its own params keeps a separate instance.
     */
    @Composable
    fun ActionButton(
        @StringRes textResId: Int,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        focusParams: FocusNavigationParams = rememberFocusNavigationParams(),
        icon: ImageVector? = null,
    ) = AccountNavigableButton(
        textResId = textResId,
        onClick = onClick,
        focusParams = focusParams,
        icon = icon,
        modifier = modifier,
    )

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    @Composable
    fun BackButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        focusParams: FocusNavigationParams = rememberFocusNavigationParams(),
    ) = ActionButton(
        textResId = R.string.libs_account_back_button,
        onClick = onClick,
        modifier = modifier.testTag("back_button"),
        focusParams = focusParams,
        icon = Icons.AutoMirrored.Outlined.ArrowBack,
    )

    /**
     * No icon is given, so the icon reaches AccountNavigableButton as null.
     */
    @Composable
    fun LoginButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        focusParams: FocusNavigationParams = rememberFocusNavigationParams(),
    ) = ActionButton(
        textResId = R.string.libs_account_subscription_login_button,
        onClick = onClick,
        modifier = modifier.testTag("login_button"),
        focusParams = focusParams,
    )

    @Composable
    fun Circle(
        size: Dp,
        modifier: Modifier = Modifier,
        borderColor: Color = AppTheme.colors.subdued,
        strokeWidth: Dp = 3.dp,
        showBorder: Boolean = true,
        content: @Composable BoxScope.() -> Unit,
    ) {
        // Size comes before the border in the chain, so the stroke is drawn inside the fixed size
        // rather than enlarging it.
        Box(
            modifier = modifier
                .size(size)
                .then(
                    if (showBorder) {
                        // The stroke uses CircleShape; with equal width and height from size, the
                        // ring is round.
                        Modifier.border(
                            width = strokeWidth,
                            color = borderColor,
                            shape = CircleShape,
                        )
                    } else {
                        // An empty Modifier leaves the chain unchanged when no border is wanted.
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }


    @Composable
    fun AriLogo(
        modifier: Modifier = Modifier,
        circleSize: Dp = 120.dp,
        imageSize: Dp = 48.dp,
    ) {
        // With the defaults, a 48dp image in a 120dp circle leaves (120 - 48) / 2 = 36dp on each
        // side, of which the 3dp stroke takes 3, leaving 33dp clear.
        Circle(
            size = circleSize,
            modifier = modifier.testTag("ari_logo"),
        ) {
            // A null contentDescription marks the image as decorative, and the tint recolors it to
            // the theme's regular text color.
            Image(
                painter = painterResource(id = R.drawable.libs_account_account_ic_ari_logo),
                contentDescription = null,
                modifier = Modifier.size(imageSize),
                colorFilter = ColorFilter.tint(AppTheme.colors.regularText),
            )
        }
    }

    @Composable
    fun WorkspaceLabel(
        workspace: String,
        modifier: Modifier = Modifier,
    ) {
        // Icon and text sit 10dp apart and are centered vertically against each other.
        Row(
            modifier = modifier.testTag("account_workspace"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.CorporateFare,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppTheme.colors.regularText,
            )
            // The workspace string is shown as given, without formatting or truncation here.
            val text = workspace
            ARText(
                text = text,
                style = ARTypographyTokens.heading4,
            )
        }
    }


}
