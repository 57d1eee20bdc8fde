/*
 * Serializable name and package pair that toApplication turns into an Application.
 */
package com.dorritix.shared.domain.appswitch

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(val name: String, val packageName: String)
