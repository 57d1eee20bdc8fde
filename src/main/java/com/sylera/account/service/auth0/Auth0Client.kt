package com.sylera.account.service.auth0

/** OAuth grant-type string for the device-code flow. */
public const val OAUTH_DEVICE_CODE_GRANT: String = "urn:ietf:params:oauth:grant-type:device_code"
