/*
 * Adds no members; all behaviour comes from AccountAuthenticatorService.
 */
package com.sylera.account.service.account

class UserAuthenticatorService : AccountAuthenticatorService()
