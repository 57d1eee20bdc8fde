package com.dorritix.shared.data.encryption

import com.dorritix.shared.di.json
import com.dorritix.shared.domain.model.LongChunkedValue
import kotlinx.serialization.builtins.serializer

@JvmInline
value class EncryptedBase64AESKey(val payload: String) {

    /**
     * Returns the largest chunk size below [maxValue] for which every chunk of [payload],
     * serialized as a [LongChunkedValue], is smaller than [maxValue] bytes.
     *
     * @param maxValue the upper limit in bytes for a single serialized chunk
     * @return the optimal chunk size
     */
    fun optimalChunkSize(maxValue: Int = 450) =
        highestValueThatSatisfies(maxValue) { chunkSize ->
            val chunks = payload.chunked(chunkSize)
            // Every chunk must fit, since the chunk count and index digits change the serialized
            // size. With the default 450, the search returns the largest size below 450 whose
            // chunks all serialize under 450 bytes.
            chunks
                .mapIndexed { index, s ->
                    json.encodeToString(
                        LongChunkedValue.serializer(String.serializer()),
                        LongChunkedValue(s, index, chunks.size)
                    ).encodeToByteArray().size
                }
                .all { it < maxValue }
        }

}
