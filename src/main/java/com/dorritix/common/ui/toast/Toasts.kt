/*
 * Shows short toasts, either freely or one at a time through the shownToast that showSingleToast
 * keeps.
 */
package com.dorritix.common.ui.toast

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Only showSingleToast sets this, so toasts from showToastMessage are never cancelled by a later
 * single toast.
 */
private var shownToast: Toast? = null

/**
 * Shows [message] in a short toast.
 */
fun Context.showToastMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Shows the string [messageId] in a short toast that takes the place of the one this shows before,
 * so repeated calls never queue up toasts.
 */
fun Context.showSingleToast(@StringRes messageId: Int) {
    shownToast?.cancel()
    shownToast = Toast.makeText(this, messageId, Toast.LENGTH_SHORT).also { it.show() }
}
