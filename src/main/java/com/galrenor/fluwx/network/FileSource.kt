package com.galrenor.fluwx.network

/**
 * A file that the share code reads as bytes, with the suffix that names its type.
 */
interface FileSource {
    suspend fun readByteArray(): ByteArray

    fun getSuffix(): String
}
