/*
 * Serializable cache entry that pairs an app list with the checksum stored alongside it.
 */
package com.dorritix.shared.data.appswitch

import com.dorritix.shared.domain.appswitch.AppInfo
import kotlinx.serialization.Serializable

@Serializable
data class CachedAppList(
    val checksum: Int,
    val apps: List<AppInfo>,
)
