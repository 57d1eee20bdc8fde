/*
 * Pairs a workspace id with an optional display name.
 */
package com.sylera.account.model

data class Workspace(
    val id: String,
    val name: String?,
)
