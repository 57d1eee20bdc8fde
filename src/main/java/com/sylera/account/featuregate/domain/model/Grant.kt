/*
 * Typed wrapper for a grant key string, compared by that string.
 */
package com.sylera.account.featuregate.domain.model

@JvmInline
value class Grant(val value: String)
