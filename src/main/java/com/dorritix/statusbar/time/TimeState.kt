package com.dorritix.statusbar.time

import com.dorritix.realcompose.BaseViewState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.time.Clock
import kotlin.time.Instant

// Immutable view state for the time view model
data class TimeState(
    val time: Instant = Clock.System.now(),
    val is24HourFormatEnabled: Boolean = true,
    val locale: Locale = Locale.getDefault()
) : BaseViewState {

    // This is pretty inefficient to compute each time the time changes, but doing it this way allows for the UI to lazy load the resource
    //  so that it only gets loaded when necessary.
    val formattedTimeString: String by lazy {
        // "HH" gives 00-23 and "hh aa" gives 01-12 with an AM/PM marker, so 13:05 reads "13:05" or
        // "01:05 PM".
        val hourFormatString = if (is24HourFormatEnabled) "HH:mm" else "hh:mm aa"
        val simpleDateFormat = SimpleDateFormat(hourFormatString, locale)
        // SimpleDateFormat uses the default time zone, so a timezone change only shows once a
        // fresh state is formatted.
        simpleDateFormat.format(Date(time.toEpochMilliseconds()))
    }
}
