/*
 * Signals a USER account that could not be created or written, optionally wrapping a cause.
 */
package com.sylera.account.service.account

class UserAccountWriteException(message: String, cause: Throwable? = null) : Exception(message, cause)
