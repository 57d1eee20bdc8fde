/*
 * Declares a one-method contract to start something, returning nothing.
 */
package com.sylera.account.service.login.companion.ui

interface ConfirmLauncher { fun launch() }
