/*
 * Holds a plain integer code so GattWriteError objects can delegate their code property to it.
 */
package com.dorritix.shared.domain.model.errors

internal class Delegate(override val code: Int) : GattWriteError
