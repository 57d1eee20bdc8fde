/*
 * Performs the logout and reports its outcome as view state. The state starts as LoggingOut, and
 * logOut moves it to Success or Error based on the manager's boolean result.
 */
package com.sylera.account.service.logout

import com.sylera.account.service.account.UserLogoutManager
import com.sylera.account.service.logout.LogoutViewState.Error
import com.sylera.account.service.logout.LogoutViewState.LoggingOut
import com.sylera.account.service.logout.LogoutViewState.Success
import com.diamondedge.logging.logging
import com.dorritix.realcompose.BaseViewModel
import org.koin.android.annotation.KoinViewModel

@KoinViewModel
class LogoutViewModel(
    private val userLogoutManager: UserLogoutManager,
) : BaseViewModel<LogoutViewState>(LoggingOut) {


    /**
     * Each call repeats the removal and overwrites the state with the newest result.
     */
    fun logOut() {
        log.i { "Logging out user account" }

        val result = userLogoutManager.removeUserAccount()

        setCurrentState(
            value = if (result) Success else Error,
        )
    }


    companion object {
        private val log = logging()
    }
}
