/*
 * Pairs each EAP method with an integer code, and NONE carries -1.
 */
package com.dorritix.shared.domain.model

enum class EapMethod(val androidCode: Int) {
    AKA(5),
    AKA_PRIME(6),
    NONE(-1),
    PEAP(0),
    PWD(3),
    SIM(4),
    TLS(1),
    TTLS(2),
    UNAUTH_TLS(7),
    WAPI_CERT(8);
}
