/*
 * Helpers that seed accounts the way the account service stores them. jwt builds a three-part
 * token from an "alg":"none" header, a JSON payload built from claim pairs and a fixed third
 * segment. epoch gives claim times relative to now. addAriAccount adds an account named by its
 * type and environment, stores the environment in its user data and sets the token as its auth
 * token.
 */
package testing

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Bundle
import com.sylera.account.AriOSAccount
import com.dorritix.environmentbridge.Environment
import java.util.Base64

/** An unsigned JWT whose payload holds [claims] (strings as strings, numbers as numbers). */
fun jwt(vararg claims: Pair<String, Any>): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    // For example, jwt("sub" to "d", "exp" to 10) gives the payload {"sub":"d","exp":10}, because
    // numbers go unquoted and everything else is quoted.
    val payload = claims.joinToString(",", "{", "}") { (k, v) -> "\"$k\":" + if (v is Number) "$v" else "\"$v\"" }
    // Segments use URL-safe Base64 without padding, as JWTs do, and the third segment is the
    // literal "sig".
    return encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + ".sig"
}

/** Seconds since the epoch, [offsetSeconds] from now. */
fun epoch(offsetSeconds: Long) = System.currentTimeMillis() / 1000 + offsetSeconds

/** Adds an account of [type] for [environment] holding [token] as its JWT, as the account service stores it. */
fun AccountManager.addAriAccount(type: String, environment: Environment, token: String, vararg userData: Pair<String, String>): Account {
    // Any type other than DEVICE gets the user prefix, which gives account names such as
    // "device.<environment id>".
    val prefix = if (type == AriOSAccount.DEVICE) "device" else "user"
    val account = Account("$prefix.${environment.id}", type)
    addAccountExplicitly(account, null, Bundle().apply {
        putString(AriOSAccount.KEY_ENVIRONMENT, environment.id)
        userData.forEach { (k, v) -> putString(k, v) }
    })
    // The token type is derived from the account type, so device and user accounts each store
    // their token under their own type.
    setAuthToken(account, AriOSAccount.tokenTypeFor(type), token)
    return account
}
