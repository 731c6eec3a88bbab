/*
 * Checks that NetworkFile reads a URL into bytes, and that it yields an empty array rather than
 * throwing when the server answers 404 or nothing listens on the port. It also checks that the
 * constructor rejects a source that is not a String with IllegalArgumentException.
 */
package com.galrenor.fluwx.network

import com.pelnemex.mooddiary.TestHosts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkFileTest {
    @Test
    fun readsTheUrlsBytesOrNothing() {
        TestHosts.Server().use { server ->
            val bytes = TestHosts.png()
            server.serve("/card.png", bytes)
            val file = NetworkFile(server.url("/card.png"), ".png")
            assertArrayEquals(bytes, runBlocking { file.readByteArray() })
            assertEquals(0, runBlocking { NetworkFile(server.url("/missing.png"), ".png").readByteArray() }.size)
        }
        // This runs after the server is closed, against port 1 on loopback, so the connection
        // itself fails instead of returning an HTTP status.
        assertEquals(0, runBlocking { NetworkFile("http://127.0.0.1:1/card.png", ".png").readByteArray() }.size)
    }

    @Test
    fun aSourceThatIsNotAStringIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { NetworkFile(42, ".png") }
    }
}
