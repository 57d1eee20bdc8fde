/*
 * Holds the editable form state for four EAP methods (TLS, PEAP, TTLS and PWD) as a sealed
 * hierarchy of immutable data classes. Each subclass turns its fields into a WifiEAPConnectionInfo
 * when given the SSID, hidden flag and privacy from outside. It also checks that its required
 * fields are filled in and can build a fresh copy from another state of the same subclass. The
 * base constructor and each subclass take userIdentity, so code can read it without knowing the
 * method.
 */
package com.dorritix.shared.viewmodel.overview

import com.dorritix.shared.domain.model.EapMethod
import com.dorritix.shared.domain.model.PeapPhase2
import com.dorritix.shared.domain.model.Privacy
import com.dorritix.shared.domain.model.TtlsPhase2
import com.dorritix.shared.domain.model.WifiConnectionInfo

/**
 * Each subclass overrides userIdentity and passes the same value up to the base constructor, so
 * reading it through the base type gives the subclass's field.
 */
sealed class EapMethodScreenState(open val userIdentity: String) {
    /**
     * Implementations cast toCopy to their own subclass, so passing a different subclass throws
     * ClassCastException. The copy is made from toCopy itself, so the receiver's own fields play
     * no part in the result.
     */
    abstract fun copyFrom(toCopy: EapMethodScreenState): EapMethodScreenState
    abstract fun toWifiEAPConnectionInfo(
        ssid: String,
        isHidden: Boolean,
        privacy: Privacy
    ): WifiConnectionInfo.WifiEAPConnectionInfo

    /**
     * Returns true only when the method's required text fields are non-empty; a value of only
     * spaces still counts as filled.
     */
    abstract fun validate(): Boolean

    abstract val eapMethod: EapMethod

    data class EapTlsScreenState(
        override val userIdentity: String = "",
        val certificateChoice: CertificateChoice = CertificateChoice.ANDROID_SYSTEM_CERTIFICATES,
        val domainSuffixMatch: String = "",
    ) : EapMethodScreenState(userIdentity = userIdentity) {
        override fun copyFrom(toCopy: EapMethodScreenState) = (toCopy as EapTlsScreenState).copy(
            userIdentity = toCopy.userIdentity,
            certificateChoice = toCopy.certificateChoice,
            domainSuffixMatch = toCopy.domainSuffixMatch,
        )

        override fun toWifiEAPConnectionInfo(
            ssid: String,
            isHidden: Boolean,
            privacy: Privacy
        ): WifiConnectionInfo.WifiEAPConnectionInfo {
            // TLS forwards no password, phase-2 method or anonymous identity. In none of the four
            // subclasses is certificateChoice passed into the connection info.
            return WifiConnectionInfo.WifiEAPConnectionInfo(
                ssid = ssid,
                username = userIdentity,
                eapMethod = eapMethod,
                privacy = privacy,
                isHidden = isHidden,
                domainSuffixMatch = domainSuffixMatch
            )
        }

        /**
         * Only the identity is required here, unlike the three password-based methods below.
         */
        override fun validate() = userIdentity.isNotEmpty()

        override val eapMethod: EapMethod = EapMethod.TLS
    }

    /**
     * SIM has type Nothing?, so it can only ever hold null.
     */
    data class EapPeapScreenState(
        override val userIdentity: String = "",
        val certificateChoice: CertificateChoice = CertificateChoice.ANDROID_SYSTEM_CERTIFICATES,
        val domainSuffixMatch: String = "",
        val userAnonIdentity: String = "",
        val userPassword: String = "",
        val phase2Method: PeapPhase2 = PeapPhase2.NONE,
        val SIM:Nothing?=null
    ) : EapMethodScreenState(userIdentity = userIdentity) {
        override fun copyFrom(toCopy: EapMethodScreenState) = (toCopy as EapPeapScreenState).copy(
            userIdentity = toCopy.userIdentity,
            certificateChoice = toCopy.certificateChoice,
            domainSuffixMatch = toCopy.domainSuffixMatch,
            userAnonIdentity = toCopy.userAnonIdentity,
            userPassword = toCopy.userPassword,
            phase2Method = toCopy.phase2Method,
            )

        override fun toWifiEAPConnectionInfo(
            ssid: String,
            isHidden: Boolean,
            privacy: Privacy
        ): WifiConnectionInfo.WifiEAPConnectionInfo {
            // PEAP is the only method shown that forwards an anonymous identity; the phase-2 enum
            // is converted through its androidCode.
            return WifiConnectionInfo.WifiEAPConnectionInfo(
                ssid = ssid,
                username = userIdentity,
                eapMethod = eapMethod,
                privacy = privacy,
                isHidden = isHidden,
                password = userPassword,
                domainSuffixMatch = domainSuffixMatch,
                phase2Method = phase2Method.androidCode,
                anonIdentity = userAnonIdentity
            )
        }

        /**
         * Both fields must be set: identity "user" with password "" gives false, and identity
         * "user" with password "pw" gives true.
         */
        override fun validate() = userPassword.isNotEmpty() && userIdentity.isNotEmpty()

        override val eapMethod: EapMethod = EapMethod.PEAP
    }

    data class EapTtlsScreenState(
        override val userIdentity: String = "",
        val certificateChoice: CertificateChoice = CertificateChoice.ANDROID_SYSTEM_CERTIFICATES,
        val domainSuffixMatch: String = "",
        val userAnonIdentity: String = "",
        val userPassword: String = "",
        val phase2Method: TtlsPhase2 = TtlsPhase2.NONE,
    ) : EapMethodScreenState(userIdentity = userIdentity) {
        override fun copyFrom(toCopy: EapMethodScreenState) = (toCopy as EapTtlsScreenState).copy(
            userIdentity = toCopy.userIdentity,
            certificateChoice = toCopy.certificateChoice,
            domainSuffixMatch = toCopy.domainSuffixMatch,
            userAnonIdentity = toCopy.userAnonIdentity,
            userPassword = toCopy.userPassword,
            phase2Method = toCopy.phase2Method,
        )

        override fun toWifiEAPConnectionInfo(
            ssid: String,
            isHidden: Boolean,
            privacy: Privacy
        ): WifiConnectionInfo.WifiEAPConnectionInfo {
            // Same mapping as PEAP except that no anonIdentity argument is given, so
            // userAnonIdentity does not reach the connection info.
            return WifiConnectionInfo.WifiEAPConnectionInfo(
                ssid = ssid,
                username = userIdentity,
                eapMethod = eapMethod,
                privacy = privacy,
                isHidden = isHidden,
                password = userPassword,
                domainSuffixMatch = domainSuffixMatch,
                phase2Method = phase2Method.androidCode
            )
        }

        /**
         * Same rule as PEAP: an empty identity or an empty password makes the form invalid.
         */
        override fun validate() = userPassword.isNotEmpty() && userIdentity.isNotEmpty()

        override val eapMethod: EapMethod = EapMethod.TTLS
    }

    data class EapPwdScreenState(
        override val userIdentity: String = "",
        val userPassword: String = ""
    ) : EapMethodScreenState(userIdentity = userIdentity) {
        override fun copyFrom(toCopy: EapMethodScreenState) = (toCopy as EapPwdScreenState).copy(
            userIdentity = toCopy.userIdentity,
            userPassword = toCopy.userPassword,
            )

        override fun toWifiEAPConnectionInfo(
            ssid: String,
            isHidden: Boolean,
            privacy: Privacy
        ): WifiConnectionInfo.WifiEAPConnectionInfo {
            // PWD carries only identity and password, with no domain suffix match or phase-2
            // method.
            return WifiConnectionInfo.WifiEAPConnectionInfo(
                ssid = ssid,
                username = userIdentity,
                eapMethod = eapMethod,
                privacy = privacy,
                isHidden = isHidden,
                password = userPassword
            )
        }

        /**
         * Both identity and password must be non-empty for the form to pass.
         */
        override fun validate() = userPassword.isNotEmpty() && userIdentity.isNotEmpty()

        override val eapMethod: EapMethod = EapMethod.PWD
    }
}
