/*
 * Builds the avatar and identity blocks for an account screen in Compose. UserAvatar draws
 * initials in a bordered 80dp circle and loads a remote image on top with Coil. Coil's load state
 * feeds back into the composable, and once the image succeeds the initials and border are removed.
 * BusinessAvatar reuses the same circle and size with a fixed icon. Identity chooses one of three
 * text layouts from which of name, email and workspace are present.
 */
package com.sylera.account.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

import com.dorritix.common.getInitialsFromName
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.localizedUppercase
import com.dorritix.realcompose.theme.ARTypographyTokens
import com.dorritix.realcompose.theme.AppTheme

private val AvatarSize = 80.dp

object MyAccountUiDefaults {

    @Composable
    fun UserAvatar(
        userName: String,
        avatarUrl: String? = null,
        modifier: Modifier = Modifier
    ) {
        // The initials are recomputed only when userName changes, but the conversion after
        // remember runs on every recomposition.
        val initials = remember(userName) { userName.getInitialsFromName() }.localizedUppercase()
        // Keyed on avatarUrl, so a new URL resets the state to null and brings back the initials
        // and border until the new image loads.
        var state by remember(avatarUrl) { mutableStateOf<AsyncImagePainter.State?>(null) }
        // Only Success counts as loaded, so while the image is loading or after an error the
        // initials stay visible.
        val avatarLoaded = state is AsyncImagePainter.State.Success

        // Initials are shown with a border until the avatar image has loaded
        AccountUiDefaults.Circle(
            size = AvatarSize,
            showBorder = !avatarLoaded,
            modifier = modifier.testTag("user_avatar")
        ) {
            if (!avatarLoaded) {
                ARText(
                    text = initials,
                    style = ARTypographyTokens.heading2,
                    modifier = Modifier.align(Alignment.Center),
                    color = AppTheme.colors.regularText,
                )
            }
            // With no URL, no request is made and state stays null, so the initials remain.
            if (avatarUrl != null) {
                // Composed after the text, so it covers the initials and fills the circle. The
                // initials double as its content description.
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = initials,
                    modifier = Modifier
                        .clip(CircleShape)
                        .matchParentSize(),
                    onState = { state = it },
                    contentScale = ContentScale.Crop
                )
            }
        }
    }

    @Composable
    fun BusinessAvatar(modifier: Modifier = Modifier) {
        AccountUiDefaults.Circle(
            size = AvatarSize,
            modifier = modifier.testTag("business_avatar"),
            content = corporateFareIcon,
        )
    }

    @Composable
    fun Identity(
        userName: String?,
        email: String? = null,
        workspace: String? = null
    ) {
        // When both a name and a workspace are present, the workspace label is shown and any email
        // is ignored.
        if (userName != null && workspace != null) {
            ARText(
                text = userName,
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("account_username")
            )
            Spacer(modifier = Modifier.height(24.dp))

            AccountUiDefaults.WorkspaceLabel(workspace)
        } else if (userName != null) {
            ARText(
                text = userName,
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("account_username")
            )
            // A blank email is skipped together with its spacer.
            if (!email.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                ARText(
                    text = email,
                    style = ARTypographyTokens.heading4,
                    modifier = Modifier.testTag("account_email")
                )
            }
        } else if (workspace != null) {
            // Shown when only a workspace is known. If all three values are null, nothing is
            // emitted.
            Spacer(modifier = Modifier.height(18.dp))
            ARText(
                text = workspace,
                style = ARTypographyTokens.heading2,
                modifier = Modifier.testTag("account_workspace")
            )
        }
    }
}
