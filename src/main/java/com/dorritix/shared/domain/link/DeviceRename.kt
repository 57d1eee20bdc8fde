/*
 * Old and new device name pair, emitted through the repository's renames flow.
 */
package com.dorritix.shared.domain.link

data class DeviceRename(
    val oldName: String,
    val newName: String,
)
