/*
 * Subclasses call setAccountContent to put their UI inside a shared stack: scaled content, an app
 * container, a guard given the Bluetooth scan and connect permissions, and a status provider.
 * attachBaseContext wraps the incoming context before the superclass stores it.
 */
package com.sylera.account.service.ui

import android.Manifest
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import com.sylera.account.service.wrapWithLokalise
import com.dorritix.realcompose.ARAppContainer
import com.dorritix.realcompose.setScaledContent
import com.dorritix.realcompose.guard.PermissionsGuard
import com.dorritix.statusbar.compose.SystemStatusProvider
import com.dorritix.statusbar.compose.SystemStatusView

abstract class AccountServiceActivity : ComponentActivity() {

  protected fun setAccountContent(content: @Composable BoxScope.() -> Unit) {
    setScaledContent {
      ARAppContainer(
        modifier = Modifier.semantics {
          contentDescription = "hf_no_overlay"
          // Exposes Compose test tags to UI Automator as resource IDs, which Compose does not do
          // by default.
          testTagsAsResourceId = true
        }
      ) {
        PermissionsGuard(permissionsList = permissionsList) {
          SystemStatusProvider {
            content()
            // Comes after content in the same box, so the status view is placed over the subclass
            // UI.
            SystemStatusView()
          }
        }
      }
    }
  }

  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(newBase.wrapWithLokalise())
  }

  companion object {
    private val permissionsList =
      listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
  }
}
