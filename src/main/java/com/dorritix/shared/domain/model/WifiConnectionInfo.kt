package com.dorritix.shared.domain.model

import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization encodes each concrete subclass polymorphically, with a class
 * discriminator that tells which variant to rebuild when decoding.
 */
@Serializable
sealed class WifiConnectionInfo {
    /**
     * Every variant carries these four fields, so callers can read them without knowing the
     * concrete subtype.
     */
    abstract val ssid: String
    /**
     * Nullable here because open and password-based variants default it to null; only the EAP
     * variant makes it required, narrowing the type to non-null.
     */
    abstract val privacy: Privacy?
    abstract val password: String?
    abstract val isHidden: Boolean

    /**
     * For simple, password based connections (e.g., WPA-Personal, WEP, OPEN).
     */
    @Serializable
    sealed class WifiSimpleConnectionInfo : WifiConnectionInfo() {

        /**
         * For open networks which do not require a password.
         */
        @Serializable
        data class WifiOpenConnectionInfo(
            override val ssid: String,
            override val privacy: Privacy? = null,
            override val password: String? = null,
            override val isHidden: Boolean = false
        ) : WifiSimpleConnectionInfo()

        /**
         * For password protected networks, such as WEP (Personal).
         */
        @Serializable
        data class WifiWEPConnectionInfo(
            override val ssid: String,
            override val password: String,
            override val privacy: Privacy? = null,
            override val isHidden: Boolean = false
        ) : WifiSimpleConnectionInfo()

        /**
         * For WPA-PSK (Wi-Fi Protected Access - Pre-Shared Key) networks, a.k.a. WPA-Personal.
         */
        @Serializable
        data class WifiWpaPskConnectionInfo(
            override val ssid: String,
            override val password: String,
            override val privacy: Privacy? = null,
            override val isHidden: Boolean = false
        ) : WifiSimpleConnectionInfo()
    }

    /**
     * For connections that require Extensible Authentication Protocol (EAP).
     */
    @Serializable
    data class WifiEAPConnectionInfo(
        override val ssid: String,
        val username: String,
        val eapMethod: EapMethod,
        override val privacy: Privacy,
        override val isHidden: Boolean = false,
        override val password: String? = null,
        val domainSuffixMatch: String? = null,
        val phase2Method: Int? = null,
        val anonIdentity: String? = null
    ) : WifiConnectionInfo()
}
