package com.dorritix.realcompose.guard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.dorritix.common.extensions.getActivity
import com.dorritix.realcompose.ARCircularProgressIndicator
import com.dorritix.realcompose.FocusNavigationParams
import com.dorritix.realcompose.NavigableButton
import com.dorritix.realcompose.R
import com.dorritix.realcompose.theme.AppTheme

/**
 *   PermissionsGuard
 *
 *   Checks if all permissions the app requires have been granted. If they haven't provide a voice controllable interface to allow the user to grant these permissions
 *
 *   @param permissionsList permissions the app requires
 *   @param permissionsRequired text to display when the app doesn't have the required permissions
 *   @param permissionsExplanation text to describe why the app might want these permissions
 *   @param allowPermissions Ask the user to allow these permissions
 *   @param content Content of this Composable - will be displayed when all permissions have been granted
 *
 */
@Composable
fun PermissionsGuard(
  permissionsList: List<String>,
  permissionsRequired: String = stringResource(R.string.libs_real_compose_permissions_required),
  permissionsExplanation: String = stringResource(R.string.libs_real_compose_permissions_explanation),
  allowPermissions: String = stringResource(R.string.libs_real_compose_allow_permissions),
  content: @Composable () -> Unit,
) {
  // The focus requester is remembered so the button keeps the same focus target across
  // recompositions. It is the only target given to the navigation params.
  val requestPermissionsFocusRequester = remember { FocusRequester() }
  val context = LocalContext.current

  var checkedForPermissions by remember { mutableStateOf(false) }

  val permissions =
    rememberMultiplePermissionsState(permissionsList) {
      // This callback runs when the permission request returns a result, whatever it is. The flag
      // separates "not answered yet" from "denied" so that the spinner shows only while the first
      // request is pending.
      checkedForPermissions = true
    }

  // The Unit key runs this request once when the guard enters composition. Recompositions do not
  // run it again.
  LaunchedEffect(Unit) {
    // Request permissions immediately
    permissions.launchMultiplePermissionRequest()
  }

  // This state is checked before the flag, so content shows as soon as everything is granted, even
  // before the callback has set the flag.
  if (permissions.allPermissionsGranted) {
    // Only show the content when all permissions are granted
    content()
  } else if (!checkedForPermissions) {
    // Waiting for the result of the permission request
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      ARCircularProgressIndicator(modifier = Modifier.size(128.dp))
    }
  } else {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 64.dp)
        .testTag("permissionsGuard"),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        modifier = Modifier
          .padding(bottom = 16.dp)
          .testTag("title"),
        text = permissionsRequired,
        textAlign = TextAlign.Center,
        style = TextStyle.Default.copy(fontSize = 48.sp, fontWeight = FontWeight.Bold),
      )

      Text(
        modifier = Modifier
          .testTag("description1"),
        text = permissionsExplanation,
        textAlign = TextAlign.Center,
        style = TextStyle.Default.copy(fontSize = 32.sp),
      )

      Spacer(modifier = Modifier.height(32.dp))

      Text(
        text = allowPermissions,
        modifier = Modifier.testTag("description2"),
        textAlign = TextAlign.Center,
        style = TextStyle.Default.copy(fontSize = 32.sp),
      )

      // The theme colour is read here in composable scope because the button's slots need it as a
      // plain value.
      val contentColor = AppTheme.colors.onSecondaryContainer

      NavigableButton(
        onClick = {
          if (permissions.shouldShowRationale) {
            permissions.launchMultiplePermissionRequest()
          } else {
            context.openAppSettings()
          }
        },
        focusParams = FocusNavigationParams.single(requestPermissionsFocusRequester),
        modifier = Modifier
          .padding(top = 24.dp)
          .testTag("requestPermissionsButton"),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 20.dp),
        initialContentColor = contentColor,
        focusedContentColor = contentColor,
        content = permissionGuardLambda,
      )
    }
  }
}

/**
 * This opens the system "App info" page for this package, where the user can switch on denied
 * permissions by hand.
 */
private fun Context.openAppSettings() {
  // Get the activity from the context
  val activity = getActivity()
  val packageName = activity?.packageName ?: ""

  // Create an Intent to open the app settings
  val uri = Uri.fromParts("package", packageName, null)
  // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: URI as its data to choose which app's
  // page opens.
  val intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = uri
    }

  // Start the activity
  startActivity(intent)
}
