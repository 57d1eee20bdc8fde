/*
 * Models the UI's connection status as Connected or as one of two errors, each naming a message
 * string resource.
 */
package com.sylera.account.service.internet

import androidx.annotation.StringRes
import com.sylera.account.service.R

sealed interface InternetUiState {
    data object Connected : InternetUiState
    sealed interface Error : InternetUiState {
        /**
         * The annotation targets the getter, so lint checks that the returned Int is used as a
         * string resource id.
         */
        @get:StringRes
        val messageResId: Int
    }
    data object NoNetwork : Error {
        override val messageResId: Int = R.string.account_connection_no_network_message
    }
    data object NoInternet : Error {
        override val messageResId: Int = R.string.account_connection_no_internet_message
    }
}
