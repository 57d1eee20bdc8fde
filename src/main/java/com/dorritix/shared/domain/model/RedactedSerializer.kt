/*
 * Encodes Redacted as a plain string primitive, writing and reading the unmasked value so it
 * round-trips unchanged.
 */
package com.dorritix.shared.domain.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object RedactedSerializer : KSerializer<Redacted> {

    /**
     * The descriptor is named after the class's qualified name; error throws if Kotlin reports
     * none.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        Redacted::class.qualifiedName ?: error("Required value was null."),
        PrimitiveKind.STRING
    )

    override fun deserialize(decoder: Decoder): Redacted = Redacted(decoder.decodeString())

    /**
     * Writes value.value, not toString, so the output holds the full text.
     */
    override fun serialize(encoder: Encoder, value: Redacted) {
        encoder.encodeString(value.value)
    }
}
