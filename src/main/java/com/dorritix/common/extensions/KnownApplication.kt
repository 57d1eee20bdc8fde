/*
 * Builds intent filters that match broadcasts about this application's own package being changed
 * or added.
 */
package com.dorritix.common.extensions

import android.content.Intent
import android.content.IntentFilter

import com.dorritix.common.KnownApplication

fun KnownApplication.packageChangedIntentFilter() : IntentFilter {
    return IntentFilter(Intent.ACTION_PACKAGE_CHANGED).apply {
        addDataScheme("package")
        // Matching on the package scheme plus a literal scheme-specific part limits the filter to
        // this packageName.
        addDataSchemeSpecificPart(packageName, 0)
    }
}

fun KnownApplication.packageAddedIntentFilter(): IntentFilter {
    return IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
        addDataScheme("package")
        addDataSchemeSpecificPart(packageName, 0)
    }
}
