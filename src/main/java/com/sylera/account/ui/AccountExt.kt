/*
 * Opens the OS account screen through an implicit intent action and falls back to a toast when no
 * activity handles it.
 */
package com.sylera.account.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import com.sylera.account.R
import com.dorritix.common.ui.toast.showSingleToast

fun Context.startOsLoginActivity(hasAccount: Boolean) {
  // A true hasAccount picks LOGIN, and a false one picks PROVISION_DEVICE.
  val action = if (hasAccount) {
    "com.sylera.account.action.LOGIN"
  } else {
    "com.sylera.account.action.PROVISION_DEVICE"
  }
  try {
    startActivity(Intent(action))
  } catch (_: ActivityNotFoundException) {
    showSingleToast(R.string.libs_account_account_manager_not_present)
  }
}
