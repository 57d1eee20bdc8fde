package com.sylera.account.service.login

import kotlinx.serialization.Serializable

/**
 * Structured body expected in the `error_description` of an `access_denied` error.
 * Decoding is strict: a description that doesn't match this shape is treated as
 * "not recognized".
 */
@Serializable
internal data class DenyPayload(val code: String)
