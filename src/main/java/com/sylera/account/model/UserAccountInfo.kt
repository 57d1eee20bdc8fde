/*
 * Holds a user's identity; email and avatar URL may be absent.
 */
package com.sylera.account.model

data class UserAccountInfo(
    val id: String,
    val name: String,
    val email: String? = null,
    val avatarUrl: String? = null
)
