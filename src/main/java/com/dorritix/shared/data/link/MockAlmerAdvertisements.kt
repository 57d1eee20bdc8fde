/*
 * Builds a fixed set of fake advertisements for scanning without hardware. Each uppercased MAC is
 * paired by position with a mock profile's name, serial and type, and wrapped as a
 * DorriTixAdvertisement. It also offers a string-to-Identifier conversion that falls back when
 * conversion throws.
 */
package com.dorritix.shared.data.link

import com.juul.kable.Identifier
import com.juul.kable.toIdentifier
import com.dorritix.common.DeviceType
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import java.util.UUID

/**
 * Names and types repeat, but all ten serials differ, so the serial tells entries apart.
 */
private val mockDeviceProfiles = listOf(
    MockDeviceProfile("Navigator 500", DeviceType.Navigator500, "482917305164"),
    MockDeviceProfile("Navigator 520", DeviceType.Navigator520, "739284056172"),
    MockDeviceProfile("Arc 3", DeviceType.Arc3, "615830294751"),
    MockDeviceProfile("Navigator Z1", DeviceType.NavigatorZ1, "924176038542"),
    MockDeviceProfile("Vuzix M400", DeviceType.VuzixM400, "381052946713"),
    MockDeviceProfile("Rokid Glasses", DeviceType.Rokid, "206493871025"),
    MockDeviceProfile("Navigator 500", DeviceType.Navigator500, "570318642890"),
    MockDeviceProfile("Arc 3", DeviceType.Arc3, "843627190534"),
    MockDeviceProfile("Navigator 520", DeviceType.Navigator520, "158094263701"),
    MockDeviceProfile("Navigator Z1", DeviceType.NavigatorZ1, "692710584136")
)

/**
 * Uppercased once when loaded, so "3b:90:00:d7:f8:14" becomes "3B:90:00:D7:F8:14"; this list's
 * size caps the output.
 */
private val macs = listOf(
    "3b:90:00:d7:f8:14",
    "bf:5f:28:8f:83:78",
    "26:68:5b:f1:c5:c7",
    "fd:ea:a3:d9:1a:42",
    "51:59:c2:f0:56:13",
    "80:9b:53:4c:0f:b3",
    "d5:19:1a:98:ab:83",
    "9b:3f:50:01:87:6d",
    "b4:4d:1b:f2:93:5a",
    "a6:04:ed:d4:2e:68"
).map { it.uppercase() }

// Profiles are reused in order when more advertisements than profiles are requested.
fun generateAlmerAdvertisements(number:Int) = macs.take(number).mapIndexed{i, mac ->
    val deviceProfile = mockDeviceProfiles[i % mockDeviceProfiles.size]
    // The advertisement carries the profile's display name, matching the name given to
    // DorriTixAdvertisement.
    val adv = MockAdvertisement(mac, deviceProfile.name)
    // Both lists hold ten entries, so index i takes profile i. A number above 10 still gives ten
    // advertisements, zero gives none, and a negative number makes take throw.
    DorriTixAdvertisement(deviceProfile.name, deviceProfile.serial, adv, deviceProfile.type)
}

// Falls back to a random identifier when the string cannot be converted.
internal fun String.toIdentifierSafe(): Identifier {
    return try {
        this.toIdentifier()
    } catch (e: Exception) {
        // Each failing call gets a new random UUID, so repeated failures give different
        // identifiers.
        val uuid = UUID.randomUUID()
        return uuid.toString().toIdentifier()
    }
}
