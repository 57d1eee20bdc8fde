/*
 * Parcelable login payload whose display name and email are each written as plain strings through
 * RedactedParceler.
 */
package com.sylera.account.service.login.companion

import android.os.Parcelable

import com.dorritix.shared.domain.model.Redacted

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

@Parcelize
internal data class StartLoginPayloadParcel(
  val displayName: @WriteWith<RedactedParceler> Redacted,
  val email: @WriteWith<RedactedParceler> Redacted
) : Parcelable
