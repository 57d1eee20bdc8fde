@file:JvmName("HeadphonesScreenViewModelKt")

package com.dorritix.shared.viewmodel.overview

/**
 * Replaces the device with the given [address] by the result of [transformer], keeping all others.
 */
internal fun Collection<SelectableBluetooth>.transformDevice(
    address: String,
    transformer: (device: SelectableBluetooth) -> SelectableBluetooth,
): List<SelectableBluetooth> = map {
    // Matches on address, so every entry sharing that address is transformed; an unknown address
    // returns an unchanged copy.
    if (it.bluetoothDevice.address == address) transformer(it)
    else it
}
