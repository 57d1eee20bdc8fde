/*
 * Parcelize parceler storing a Redacted as its value string; reading a null string yields a
 * Redacted with empty value.
 */
package com.sylera.account.service.login.companion

import android.os.Parcel

import com.dorritix.shared.domain.model.Redacted

import kotlinx.parcelize.Parceler

object RedactedParceler : Parceler<Redacted> {

  override fun create(parcel: Parcel): Redacted = parcel.readString().orEmpty().let(::Redacted)

  override fun Redacted.write(parcel: Parcel, flags: Int) {
    parcel.writeString(this.value)
  }
}
