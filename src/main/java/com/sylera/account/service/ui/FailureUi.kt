/*
 * Groups an icon resource, a title and a nullable description for a failure.
 */
package com.sylera.account.service.ui

internal data class FailureUi(
    val iconRes: Int,
    val title: String,
    val description: String?,
)
