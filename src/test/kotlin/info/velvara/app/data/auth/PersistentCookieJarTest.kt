/*
 * Checks that cookies saved through one PersistentCookieJar are read by a new jar over the same
 * storage. A newer cookie with the same name replaces the old one, Max-Age=0 removes a cookie, and
 * clear() empties everything. The storage is an in-memory map, so the test can inspect and corrupt
 * entries directly.
 */
package info.velvara.app.data.auth

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PersistentCookieJarTest {
    private val stored = mutableMapOf<String, String>()
    private val storage = object : CookieStorage {
        override fun put(key: String, value: String) { stored[key] = value }
        override fun remove(key: String) { stored.remove(key) }
        override fun all() = stored.toMap()
        override fun clearCookies() = stored.clear()
    }
    private val api = "https://api.example/api/auth/me".toHttpUrl()
    private fun cookie(raw: String) = Cookie.parse(api, raw)!!

    @Test
    fun cookiesSurviveANewJarUntilExpiredOrCleared() {
        // The second jar's sid=2 replaces sid=1 but keeps theme.
        PersistentCookieJar(storage).saveFromResponse(api, listOf(cookie("sid=1; Path=/; Max-Age=3600"), cookie("theme=dark; Path=/")))
        PersistentCookieJar(storage).saveFromResponse(api, listOf(cookie("sid=2; Path=/; Max-Age=3600")))
        val jar = PersistentCookieJar(storage)
        // Sorting makes the check independent of the order the jar emits cookies in.
        assertEquals("sid=2; theme=dark", jar.cookieHeader(api).split("; ").sorted().joinToString("; "))
        assertTrue(jar.isEmpty("https://other.example/".toHttpUrl()))

        // A malformed entry. After the next save only sid is left in storage, so both this entry
        // and the expired theme are gone.
        stored["broken"] = "=="
        jar.saveFromResponse(api, listOf(cookie("theme=x; Path=/; Max-Age=0")))
        assertEquals("sid=2", jar.cookieHeader(api))
        assertEquals(1, stored.size)
        jar.clear()
        assertTrue(jar.isEmpty(api))
    }
}
