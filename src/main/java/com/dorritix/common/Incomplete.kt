package com.dorritix.common

/**
 * An async that has not finished: not started yet, or under way.
 */
sealed class Incomplete : Async<Nothing, Nothing>()

/**
 * Nothing has been asked for yet.
 */
data object Uninitialized : Incomplete()

/**
 * The work is under way; its outcome is not known yet.
 */
data object Loading : Incomplete()
