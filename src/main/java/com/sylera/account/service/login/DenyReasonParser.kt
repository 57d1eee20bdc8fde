package com.sylera.account.service.login

import com.diamondedge.logging.logging
import com.dorritix.networking.baseJson
import com.dorritix.shared.domain.model.login.DenyReason
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * Maps an `access_denied` error to a typed [DenyReason]. The `error_description` is expected
 * to be a structured `{ "code": "<wire-string>" }` object whose `code` matches the serial name
 * of a [DenyReason].
 */
object DenyReasonParser {
  // OAuth2 `access_denied` error code, compared case-insensitively.
  private const val ACCESS_DENIED = "access_denied"
  private val log = logging()
  private val wireCodeMap: Map<String, DenyReason> =
    DenyReason.entries.associateBy {
      // Keys are the serial names of the enum entries, not their Kotlin names, so `code` must
      // match the wire string. Indexing by ordinal assumes the serializer's elements are in
      // declaration order.
      DenyReason.serializer().descriptor.getElementName(it.ordinal)
    }
  /**
   * Attempts to extract a [DenyReason] from a parsed Auth0 deny error.
   *
   * @param error The OAuth2 `error` field (e.g. `access_denied`).
   * @param errorDescription The raw `error_description` string — contract puts a structured
   *   JSON object here, but we defend against plain-string descriptions gracefully.
   * @return The decoded [DenyReason], or null if the error is not a known deny shape.
   */
  fun parse(error: String, errorDescription: String?): DenyReason? {
    // Any other error, or a missing description, is not a deny shape and yields null.
    if (error.equals(ACCESS_DENIED, ignoreCase = true) && errorDescription != null) {
      val payload =
        try {
          baseJson.decodeFromString<DenyPayload>(errorDescription)
        } catch (e: SerializationException) {
          // A plain-string description lands here; it is logged and treated as "not recognized".
          log.warn(e) { "access_denied description is not a structured deny payload" }
          return null
        }
      // An unrecognized code yields null rather than an error, the same as a malformed payload.
      return wireCodeMap[payload.code]
    }
    return null
  }
}
