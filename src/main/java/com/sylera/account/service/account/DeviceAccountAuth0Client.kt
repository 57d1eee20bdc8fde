/*
 * Declares an empty singleton object that has no members or behavior.
 */
package com.sylera.account.service.account

object DeviceAccountAuth0Client
