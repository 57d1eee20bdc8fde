/*
 * Serializable wrapper around a single float, declared as a JVM inline value class.
 */
package com.dorritix.shared.screenshare.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class Weight(val value: Float)
