package com.sylera.account.service.login

import com.sylera.account.EnvironmentAccounts
import com.sylera.account.supabase.SupabaseManager
import java.security.SecureRandom
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Creates pairing codes for this device and stores them, together with the device id,
 * in the device_pairing_codes table.
 */
class PairingCodeManager(
    private val supabaseManager: SupabaseManager,
    private val environmentAccounts: EnvironmentAccounts,
) {

    /**
     * Serialized row for device_pairing_codes; deviceId maps to the device_id column.
     */
    @Serializable
    data class PairingCodeRow(
        val code: String,
        @SerialName("device_id")
        val deviceId: String,
    )

    private val secureRandom = SecureRandom()

    /**
     * Generates a 6-character alphanumeric pairing code, upserts it with the device id
     * read from the device account and returns it.
     */
    suspend fun createPairingCode(): String {
        val supabase = supabaseManager.deviceClient()

        val deviceAccount = environmentAccounts.device()
            ?: error("Device account vanished after Supabase provisioning awaited it")
        /**
         * Fails with an error rather than storing a code without a device id.
         */
        val deviceId = environmentAccounts.accountManager.getUserData(deviceAccount, "device_id")
            ?: error("Device account '${deviceAccount.name}' has no deviceId claim (KEY_DEVICE_ID)")

        /**
         * Drawn from 62 characters over 6 positions, about 56.8 billion possible codes.
         */
        val code = generateCode()

        /**
         * Sent as an upsert, so a row whose key matches an existing one updates it rather than
         * failing the insert.
         */
        supabase.from("device_pairing_codes").upsert(
            listOf(
                PairingCodeRow(
                    code = code,
                    deviceId = deviceId,
                ),
            )
        )

        return code
    }

    private fun generateCode(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // Each character comes from SecureRandom, so codes are not predictable from earlier ones.
        return (1..6)
            .map { chars[secureRandom.nextInt(chars.length)] }
            .joinToString("")
    }
}
