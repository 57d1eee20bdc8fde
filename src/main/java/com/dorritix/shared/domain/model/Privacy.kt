/*
 * Two choices: use the device MAC or a randomized MAC.
 */
package com.dorritix.shared.domain.model

enum class Privacy {
    USE_MAC,
    USE_RANDOMIZED_MAC
}
