/*
 * Lists PEAP phase-2 methods, each paired with an integer androidCode.
 */
package com.dorritix.shared.domain.model

enum class PeapPhase2(val androidCode: Int) {
    NONE(0),
    MSCHAPV2(3),
    GTC(4),
    SIM(5),
    AKA(6),
    AKA_PRIME(7)
}
