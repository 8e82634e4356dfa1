/*
 * Defines the string key-value operations a cookie jar persists cookies through.
 */
package info.velvara.app.data.auth

/** Persistence seam for [PersistentCookieJar]. */
interface CookieStorage {
    fun put(key: String, value: String)
    fun remove(key: String)
    fun all(): Map<String, String>
    fun clearCookies()
}
