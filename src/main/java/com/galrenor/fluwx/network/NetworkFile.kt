/*
 * Wraps a String source as a FileSource whose bytes are read inside withContext(Dispatchers.IO).
 * An IOException, a false response.y() or a null response.a() each yields an empty byte array
 * instead of an error.
 */
package com.galrenor.fluwx.network

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import p.c0
import p.e0

internal class NetworkFile(
        val source: Any,
        private val suffix: String
) : FileSource {
    private val path: String

    /**
     * Construction fails with IllegalArgumentException for any non-String source, so path always
     * holds the source text.
     */
    init {
        if (source is String) {
            path = source
        } else {
            throw IllegalArgumentException("source should be String but it's ${this.source::class.java.name}")
        }
    }

    override suspend fun readByteArray(): ByteArray {
        return withContext(Dispatchers.IO) {
            val client = c0.a().b()
            val request = e0.a().apply {
                h(path)
                b()
            }.a()
            try {
                val response = client.y(request).D()
                // An empty array is returned both on this check failing and on a genuinely empty
                // payload, so callers cannot tell the two apart.
                response.a().takeIf { response.y() && it != null }?.a() ?: ByteArray(0)
            } catch (e: IOException) {
                Log.w("Fluwx", "reading file from $path failed")
                ByteArray(0)
            }
        }
    }

    override fun getSuffix() = suffix
}
