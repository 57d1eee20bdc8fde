/*
 * Checks SavedDeviceRepository's merge rules over a Java Preferences node that is unique to each
 * test and removed afterwards. A device saved first under a short name, then under a longer name
 * with the same start, is kept as one entry. Fresh repositories over the same settings read the
 * stored list back. The expected values show which field each save wins.
 */
package com.dorritix.shared.data.device

import com.russhwolf.settings.PreferencesSettings
import java.util.prefs.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** C2's store: devices seen again under a short or a full name are merged into one entry. */
class SavedDevicesTest {
    /**
     * The nanoTime suffix keeps this node apart from nodes left by other runs.
     */
    private val node = Preferences.userRoot().node("saved-devices-test-${System.nanoTime()}")
    @After fun drop() = node.removeNode()

    @Test fun aDeviceSeenAgainIsMergedAndKept() {
        val settings = PreferencesSettings(node)
        val repository = SavedDeviceRepository(settings)
        repository.save(SavedDevice("Arc3-12345678", "Arc3", serialNumber = "", lastBatteryLevel = 40, lastConnectedTimestamp = 100))
        // the full name, a serial, a newer battery reading and an older timestamp come in
        repository.save(SavedDevice("Arc3-123456789ABC", "Arc3", serialNumber = "SN1", lastBatteryLevel = 90, lastConnectedTimestamp = 50))
        // Name and serial come from the second save, while battery 40 and timestamp 100 stay from
        // the entry whose timestamp is later (100 over 50).
        val expected = SavedDevice("Arc3-123456789ABC", "Arc3", serialNumber = "SN1", lastBatteryLevel = 40, lastConnectedTimestamp = 100)
        assertEquals(listOf(expected), repository.getAll())

        // a batch whose entries match each other collapses too; another device is added after
        repository.saveAll(listOf(
            SavedDevice("Navi-1", "Navigator520", lastConnectedTimestamp = 1),
            SavedDevice("Navi-1", "Navigator520", serialNumber = "SN2", lastConnectedTimestamp = 2),
        ))
        val all = SavedDeviceRepository(settings).getAll()
        // The merged device stays first, and the batch adds a single entry in which its later twin
        // wins with SN2 and timestamp 2.
        assertEquals(listOf("Arc3-123456789ABC", "Navi-1"), all.map { it.name })
        assertEquals("SN2" to 2L, all[1].serialNumber to all[1].lastConnectedTimestamp)

        // Removing by the short name also removes the entry stored under the full name.
        repository.remove("Arc3-12345678")
        assertEquals(listOf("Navi-1"), SavedDeviceRepository(settings).getAll().map { it.name })
    }
}
