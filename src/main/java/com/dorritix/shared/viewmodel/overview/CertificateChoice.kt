/*
 * Maps each certificate store choice to its directory of certificate files.
 */
package com.dorritix.shared.viewmodel.overview

enum class CertificateChoice(val path: String) {
    ANDROID_SYSTEM_CERTIFICATES("/system/etc/security/cacerts")
}
