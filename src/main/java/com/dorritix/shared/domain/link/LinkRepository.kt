/*
 * Contract for finding, connecting, renaming and tracking AR device links, where search and
 * connect report progress as Resource flows typed with ARDeviceConnectionError.
 */
package com.dorritix.shared.domain.link

import com.dorritix.shared.data.link.CacheableLink
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.utils.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface LinkRepository {

    fun search(): Flow<Resource<Set<DorriTixAdvertisement>, ARDeviceConnectionError>>

    fun connect(advertisement: DorriTixAdvertisement): Flow<Resource<String, ARDeviceConnectionError>>

    suspend fun disconnect()

    suspend fun disconnectDevice(deviceName: String)

    fun renameLink(oldName: String, newName: String)

    val link: StateFlow<CacheableLink?>

    val links: StateFlow<Map<String, CacheableLink>>

    val renames: Flow<DeviceRename>

    /**
     * A nullable name lets callers clear the active link as well as choose one.
     */
    fun setActiveLink(deviceName: String?)
}
