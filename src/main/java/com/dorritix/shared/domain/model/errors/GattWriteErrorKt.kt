/*
 * Wraps an enum entry's integer code in a Delegate for interface delegation.
 */
package com.dorritix.shared.domain.model.errors

internal fun code(code: CommanderErrorCode): Delegate = Delegate(code.code)
