package com.dorritix.shared.viewmodel.overview

/**
 * Error kinds the overview screen can report to the user.
 */
enum class Error {
    /**
     * An [Error] used when the application was unable to change the name of the device.
     */
    ChangeName
}
