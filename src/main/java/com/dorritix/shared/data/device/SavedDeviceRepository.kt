package com.dorritix.shared.data.device

import com.diamondedge.logging.logging
import com.dorritix.shared.di.json
import com.dorritix.shared.domain.model.isSameDeviceAs
import com.russhwolf.settings.Settings
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Persists saved (previously paired) devices as JSON in Settings.
 */
class SavedDeviceRepository(private val settings: Settings) {
    companion object {
        private const val KEY = "saved_devices"
        // Key of the previous iOS store, read once and then removed.
        private const val LEGACY_IOS_KEY = "saved_devices_v1"
        private val log = logging("SavedDeviceRepository")
    }

    @Volatile
    private var cache: List<SavedDevice>? = null

    /**
     * One-time import of the previous iOS store. Clears the old key either way.
     */
    private fun migrateLegacyDevices(): List<SavedDevice>? {
        val data = settings.getStringOrNull(LEGACY_IOS_KEY) ?: return null
        val devices = try {
            json.decodeFromString(ListSerializer(LegacySavedDevice.serializer()), data)
                .map { it.toSavedDevice() }
        } catch (e: Exception) {
            log.e { "Could not read the previous saved-device store: ${e.message}" }
            emptyList()
        }
        // Clear the old key even when nothing was readable, so a corrupt store
        // isn't retried (and re-logged) on every launch.
        settings.remove(LEGACY_IOS_KEY)
        if (devices.isEmpty()) {
            log.d { "Nothing to import from the previous saved-device store" }
            return emptyList()
        }
        log.i { "Imported ${devices.size} devices from the previous saved-device store" }
        persist(devices) // writes the new key; the old key is already removed
        return devices
    }

    fun getAll(): List<SavedDevice> {
        // After the first read, every call is served from the cache. Settings is read again only
        // while the cache is null.
        cache?.let { return it }
        val data = settings.getStringOrNull(KEY)
        if (data == null) {
            // The legacy import runs only when the new key is absent. Its result is returned
            // before the cache is set here, but persist has already cached and written it. An
            // empty import falls through and caches an empty list.
            migrateLegacyDevices()?.let { return it }
        }
        val devices = data?.let {
            try {
                json.decodeFromString(ListSerializer(SavedDevice.serializer()), it)
            } catch (e: Exception) {
                log.e { "Failed to decode saved devices: ${e.message}" }
                emptyList()
            }
        } ?: emptyList()
        cache = devices
        return devices
    }

    fun save(device: SavedDevice) {
        val merged = merge(getAll(), device)
        if (merged == null) {
            log.d { "Skipping save, device unchanged: ${device.name}" }
        } else {
            persist(merged)
            log.d { "Saved device: ${device.name}, total=${merged.size}" }
        }
    }

    /**
     * Bulk merge of [newDevices] with exactly [save] semantics, applied on top of the
     * current list so matches within the batch are merged as well. Persists once.
     */
    fun saveAll(newDevices: List<SavedDevice>) {
        val current = getAll()
        var devices = current
        var changed = false
        // Each device is merged into the running result rather than the original list, so two
        // entries in one batch that match each other collapse into one.
        newDevices.forEach { device ->
            merge(devices, device)?.let {
                devices = it
                changed = true
            }
        }
        if (changed) {
            persist(devices)
            log.d { "Saved ${newDevices.size} devices, total=${devices.size}" }
        }
    }

    /**
     * Returns the list with [device] merged in, or null when nothing would change. Existing
     * entries for the same device are folded into [device] via [mergedOnto].
     */
    private fun merge(current: List<SavedDevice>, device: SavedDevice): List<SavedDevice>? {
        val devices = current.toMutableList()
        val matches = devices.mapIndexed { index, it -> index to it }
            .filter { (_, it) -> it.name.isSameDeviceAs(device.name) }
        if (matches.isEmpty()) {
            devices.add(device)
            return devices
        }
        // Each match is folded in turn, so with matches A then B the result is (device onto A)
        // onto B: battery comes from the last match, the timestamp is the largest of all, and the
        // serial is the first non-empty one found.
        val merged = matches.fold(device) { incoming, (_, existing) -> incoming.mergedOnto(existing) }
        // A single match that merges into an identical value means nothing would change, so null
        // tells callers to skip the write. With two or more matches the duplicates still have to
        // be collapsed, so the list is always rewritten.
        if (matches.size == 1 && matches.first().second == merged) {
            return null
        }
        // Replace all matching entries with the merged one, at the first match's slot.
        val position = matches.first().first
        // Indices are removed highest first so earlier removals don't shift the slots still to be
        // removed; the merged entry then goes back at the first match's original index, keeping
        // list order stable.
        matches.map { it.first }.sortedDescending().forEach(devices::removeAt)
        devices.add(position, merged)
        return devices
    }

    fun remove(deviceName: String) {
        // This always persists, even when no entry matched, which rewrites the stored list
        // unchanged.
        val devices = getAll().filterNot { it.name.isSameDeviceAs(deviceName) }
        persist(devices)
        log.d { "Removed device: $deviceName, remaining=${devices.size}" }
    }

    fun updateLastKnownState(name: String, battery: Int, charging: Boolean) {
        val devices = getAll().toMutableList()
        // Only the first matching entry is updated. A device with no saved entry is ignored and
        // nothing is written.
        val index = devices.indexOfFirst { it.name.isSameDeviceAs(name) }
        if (index >= 0) {
            val old = devices[index]
            devices[index] = old.copy(
                lastBatteryLevel = battery,
                lastBatteryCharging = charging,
                lastConnectedTimestamp = Clock.System.now().toEpochMilliseconds(),
            )
            persist(devices)
            log.d { "Updated state for $name: battery=$battery, charging=$charging" }
        }
    }

    private fun persist(devices: List<SavedDevice>) {
        // The cache is set before the write, so readers in this process see the new list
        // immediately.
        cache = devices
        settings.putString(KEY, json.encodeToString(ListSerializer(SavedDevice.serializer()), devices))
    }

    /**
     * The saved-device shape of the previous iOS store, where [lastConnectedTimestamp]
     * was stored as a Double.
     */
    @Serializable
    private data class LegacySavedDevice(
        val name: String,
        val deviceTypeName: String,
        val serialNumber: String = "",
        val lastBatteryLevel: Int = 100,
        val lastBatteryCharging: Boolean = false,
        val lastConnectedTimestamp: Double = 0.0,
    ) {
        fun toSavedDevice() = SavedDevice(
            name = name,
            deviceTypeName = deviceTypeName,
            serialNumber = serialNumber,
            lastBatteryLevel = lastBatteryLevel,
            lastBatteryCharging = lastBatteryCharging,
            lastConnectedTimestamp = lastConnectedTimestamp.toLong(),
        )
    }
}

/**
 * Enriches this (incoming) device with the fields already known from [existing]: battery state,
 * a serial number when the incoming one is empty, and the later of both connection timestamps.
 * Keeps the longer of the two names; ties go to this one.
 */
internal fun SavedDevice.mergedOnto(existing: SavedDevice): SavedDevice {
    // Battery state is taken from [existing]; the name, serial and timestamp rules are applied on
    // top of that.
    val baseline = withBattery(existing)
    return baseline.copy(
        name = if (name.length >= existing.name.length) name else existing.name,
        serialNumber = baseline.serialNumber.ifEmpty { existing.serialNumber },
        lastConnectedTimestamp =
            maxOf(baseline.lastConnectedTimestamp, existing.lastConnectedTimestamp),
    )
}
