/*
 * Shows a placeholder gate card with a back button and a coming-soon message. The public screen
 * applies AppTheme itself. The internal content composable applies no theme, so its caller must
 * supply one.
 */
package com.sylera.account.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dorritix.realcompose.PreviewNavigator
import com.dorritix.realcompose.theme.AppTheme

@Composable
fun ComingSoonScreen(onNavigateBack: () -> Unit, modifier: Modifier = Modifier) {
  AppTheme {
    ComingSoonScreenContent(onNavigateBack = onNavigateBack, modifier = modifier)
  }
}

@Composable
internal fun ComingSoonScreenContent(onNavigateBack: () -> Unit, modifier: Modifier = Modifier) {
  GateScreenCard(
    modifier,
    {
      AccountUiDefaults.BackButton(onClick = onNavigateBack)
    },
    comingSoonMessage,
  )
}

@PreviewNavigator
@Composable
private fun Preview() {
  // The preview follows the system dark-mode setting, so it can check both color schemes.
  AppTheme(isDarkThemeEnabled = isSystemInDarkTheme()) {
    ComingSoonScreen(onNavigateBack = {})
  }
}
