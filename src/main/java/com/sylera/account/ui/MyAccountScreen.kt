/*
 * Builds an account screen in Compose as one full-size column inside the app theme.
 * Caller-supplied header and body slots sit at the top, while a logo and a row listing every
 * subscription plan are anchored at the bottom. An optional row of caller-supplied buttons follows
 * the plan row. Every plan is always listed, and the selected one differs only by text colour. The
 * logo and each plan label carry test tags so UI tests can find them, and a private preview fills
 * all three slots with sample text and two buttons.
 */
package com.sylera.account.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sylera.account.R
import com.sylera.account.model.SubscriptionPlan
import com.sylera.account.R as CoreR
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.ARTextButton
import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme

/**
 * Shared "My Account" screen layout.
 *
 * Produces the full-height centred column: optional [header], the screen-specific
 * [content], the ARI logo and plans pill pushed to the bottom, and an optional
 * [actions] row below the pill.
 *
 * @param selectedPlan the subscription plan currently selected (drives the pill highlighting)
 * @param modifier optional modifier for the outer container
 * @param header optional header composable rendered above [content]
 * @param actions optional row of buttons rendered below the plans pill
 * @param content screen-specific body
 */
@Composable
fun MyAccountScreen(
    selectedPlan: SubscriptionPlan,
    modifier: Modifier = Modifier,
    header: @Composable (ColumnScope.() -> Unit)? = null,
    actions: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // AppTheme.colors and the typography tokens used below are read inside this theme scope.
    // Because the caller's modifier starts the chain, anything it adds wraps outside the fixed
    // background and padding.
    AppTheme {
        // The padding sits inside the background, so the usable area is 272dp narrower and 212dp
        // shorter than the screen.
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .padding(horizontal = 136.dp, vertical = 106.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Header (optional)
            if (header != null) {
                header()
                // This gap is only added when a header exists, so without a header the body starts
                // right at the top padding.
                Spacer(Modifier.height(20.dp))
            }

            // Body content
            content()

            // As the only weighted child, this spacer takes whatever height the other children
            // leave, which pushes the logo, plan row and actions to the bottom. If the body
            // already fills the column, it gets no height.
            Spacer(Modifier.weight(1f))

            // ARI logo
            Image(
                painter = painterResource(R.drawable.libs_account_ic_ari_logo_white),
                contentDescription = null,
                modifier = Modifier
                    .testTag("account_logo")
                    .width(42.dp)
                    .height(23.dp),
            )
            Spacer(Modifier.height(16.dp))

            // Plans pill
            Row(
                modifier = Modifier
                    .border(
                        width = 2.dp,
                        color = AppTheme.colors.primaryContainer,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(60.dp),
            ) {
                // Labels follow the enum's declaration order, so a new plan gets a label here
                // automatically but still needs a branch in testTag.
                SubscriptionPlan.entries.forEach { plan ->
                    val isSelected = plan == selectedPlan
                    // Only the colour changes with selection, and the style is the same for every
                    // plan, so label sizes stay the same whichever plan is selected.
                    ARText(
                        text = stringResource(plan.textId),
                        style = ARTypographyTokens.heading4,
                        modifier = Modifier.testTag(plan.testTag()),
                        color = if (isSelected) AppTheme.colors.regularText else AppTheme.colors.subdued,
                    )
                }
            }

            // Actions (optional)
            if (actions != null) {
                // The 32dp gap is only added with actions, so without them the plan row rests
                // directly on the bottom padding.
                Spacer(Modifier.height(32.dp))
                // The row wraps its content width and is centred by the column's horizontal
                // alignment, with the buttons 16dp apart.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    actions()
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a SubscriptionPlan constant stops compilation until a tag
 * is given for it here.
 */
private fun SubscriptionPlan.testTag(): String = when (this) {
    SubscriptionPlan.Core -> "plan_core"
    SubscriptionPlan.Pro -> "plan_pro"
    SubscriptionPlan.Ultra -> "plan_ultra"
}

@PreviewNavigator
@Composable
private fun Preview() {
    // The preview passes the system dark-mode flag to AppTheme, and MyAccountScreen then opens its
    // own AppTheme with no argument inside it.
    AppTheme(isSystemInDarkTheme()) {
        // Pro is selected, so the preview shows one label in regularText and the other two in
        // subdued. The offers label is a literal string, not a resource.
        MyAccountScreen(
            selectedPlan = SubscriptionPlan.Pro,
            header = {
                ARText(
                    text = stringResource(CoreR.string.libs_core_my_account),
                    style = ARTypographyTokens.heading1,
                    modifier = Modifier.testTag("account_header"),
                )
                ARText(
                    text = stringResource(CoreR.string.libs_core_ari_accelerate_productivity),
                    style = ARTypographyTokens.heading5,
                    modifier = Modifier.testTag("account_subtitle"),
                    color = AppTheme.colors.subdued,
                )
            },
            content = {
                ARText(
                    text = "Check our last offers",
                    style = ARTypographyTokens.heading2,
                    modifier = Modifier.testTag("offers_label"),
                )
            },
            actions = {
                ARTextButton(
                    text = stringResource(CoreR.string.libs_core_skip),
                    large = true,
                    onClick = {},
                )
                ARTextButton(
                    text = stringResource(CoreR.string.libs_core_get_new_version),
                    large = true,
                    onClick = {},
                    choked = true,
                )
            },
        )
    }
}
