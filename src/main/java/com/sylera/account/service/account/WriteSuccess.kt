/*
 * Holds an account write's redacted name and email with its result bundle.
 */
package com.sylera.account.service.account

import android.os.Bundle

import com.dorritix.shared.domain.model.Redacted

data class WriteSuccess(
    val displayName: Redacted?,
    val email: Redacted?,
    val resultBundle: Bundle,
)
