/*
 * Labels non-production builds with the environment id as a faded, bold, uppercased text, and
 * draws nothing in production.
 */
package com.sylera.account.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorritix.environmentbridge.Environment
import com.dorritix.realcompose.theme.AppTheme

import java.util.Locale

@Composable
fun AriEnvironmentWatermark(environment: Environment, modifier: Modifier = Modifier) {
  // Returning early emits nothing, so production layouts get no padding or space from this call.
  if (environment.isProd) return
  Text(
    text = environment.id.uppercase(Locale.ROOT),
    modifier = modifier.padding(16.dp),
    color = AppTheme.colors.onPrimaryContainer.copy(alpha = 0.5f),
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelLarge,
  )
}
