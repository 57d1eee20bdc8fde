/*
 * Carries a companion connection state as a single int through a Parcel, using a hand-written
 * Parcelable. from maps a boolean to one of the two state constants, and the @JvmField CREATOR
 * exposes Creator as a static field so Android can find it.
 */
package com.sylera.account.service.login.companion

import android.os.Parcel
import android.os.Parcelable

data class CompanionConnectionEvent(val state: Int = STATE_DISCONNECTED) : Parcelable {
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(state)
  }

  class Creator : Parcelable.Creator<CompanionConnectionEvent> {
    /**
     * Reads back the one int that writeToParcel wrote; the value is not checked, so ints other
     * than the two constants pass through.
     */
    override fun createFromParcel(parcel: Parcel): CompanionConnectionEvent =
      CompanionConnectionEvent(parcel.readInt())

    override fun newArray(size: Int): Array<CompanionConnectionEvent?> = arrayOfNulls(size)
  }

  companion object {
    const val STATE_DISCONNECTED = 0
    const val STATE_CONNECTED = 1

    fun from(connected: Boolean): CompanionConnectionEvent = CompanionConnectionEvent(
      state = if (connected) STATE_CONNECTED else STATE_DISCONNECTED
    )

    @JvmField
    val CREATOR: Parcelable.Creator<CompanionConnectionEvent> = Creator()
  }
}
