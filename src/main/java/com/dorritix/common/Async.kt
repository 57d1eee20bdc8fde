/*
 * Sealed root type shared by every async state in this package.
 */
package com.dorritix.common

/**
 * Both type parameters are covariant, so Success and Fail can use Nothing.
 */
sealed class Async<out V, out E>
