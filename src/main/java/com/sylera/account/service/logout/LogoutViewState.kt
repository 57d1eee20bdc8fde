/*
 * The three logout phases; their declaration order sets the preview order and indexes.
 */
package com.sylera.account.service.logout

import com.dorritix.realcompose.BaseViewState

enum class LogoutViewState : BaseViewState {
    LoggingOut,
    Success,
    Error,
    ;
}
