/*
 * Checks, against fixed expected values, how normalizeBase, deviceIdOf and nameOf read a QR link,
 * a LAN address and a relay address.
 */
package vn.io.mypc

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlsTest {
    @Test
    fun addressForms() {
        val link = "mypc://10.0.0.5?id=abc&name=PC%20nh%C3%A0"
        // A link with no port is expected to become http with port 18443; a relay address further
        // down is expected back unchanged.
        assertEquals("http://10.0.0.5:18443", normalizeBase(link))
        assertEquals("abc", deviceIdOf(link))
        assertEquals("PC nhà", nameOf(link))
        assertEquals("", nameOf("http://10.0.0.5:8080"))
        assertEquals("https://relay.example/d/abc", normalizeBase("https://relay.example/d/abc"))
        assertEquals("abc", deviceIdOf("https://relay.example/d/abc"))
        assertEquals("", deviceIdOf("10.0.0.5"))
        assertNull(normalizeBase("http://"))
    }
}
