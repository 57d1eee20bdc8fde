package com.dorritix.shared.domain.model

/**
 * EAP-TTLS phase-2 (inner auth) methods, each with its Android code.
 */
enum class TtlsPhase2(val androidCode: Int) {
    /**
     * Each androidCode is passed to Android as is; changing a number changes the selected inner
     * method.
     */
    NONE(androidCode = 0),
    PAP(androidCode = 1),
    MSCHAP(androidCode = 2),
    MSCHAPV2(androidCode = 3),
    GTC(androidCode = 4),
}
