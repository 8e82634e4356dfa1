package info.velvara.app.data.auth

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Stores cookies scoped by domain/path/name. Cookies are serialized with okhttp3's string form
 * for persistence.
 */
class PersistentCookieJar(private val storage: CookieStorage) : CookieJar {

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    val now = System.currentTimeMillis()
    for (cookie in cookies) {
      val key = key(cookie)
      // Storage failures are swallowed per cookie, so one failed write doesn't stop the rest.
      runCatching {
        // An already-expired cookie is how a server deletes one, so the stored entry is removed
        // instead of saved.
        if (cookie.expiresAt <= now) storage.remove(key) else storage.put(key, cookie.toString())
      }
    }
  }

  override fun loadForRequest(url: HttpUrl): List<Cookie> {
    val now = System.currentTimeMillis()
    val result = mutableListOf<Cookie>()
    runCatching { storage.all() }.getOrElse { emptyMap() }.forEach { (key, raw) ->
      // A host-only cookie is stored without its domain, so it is parsed against its own host (the
      // key's first part); parsed against the request's URL it would match every host.
      val cookie = runCatching { Cookie.parse(hostUrl(key), raw) }.getOrNull()
      // Entries that fail to parse are removed so they aren't retried on every request.
      if (cookie == null) {
        runCatching { storage.remove(key) }
        return@forEach
      }
      if (cookie.expiresAt <= now) {
        runCatching { storage.remove(key) }
        return@forEach
      }
      if (cookie.matches(url)) result.add(cookie)
    }
    return result
  }

  /** Raw `Cookie` header string for requests to [url]. */
  fun cookieHeader(url: HttpUrl): String =
    loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" }

  fun clear() = storage.clearCookies()

  /**
   * Like any load, this also prunes expired entries from storage.
   */
  fun isEmpty(url: HttpUrl): Boolean = loadForRequest(url).isEmpty()

  /**
   * Cookies with the same domain, path and name share a key, so a newer one replaces the older
   * one.
   */
  private fun hostUrl(key: String): HttpUrl =
    HttpUrl.Builder().scheme("https").host(key.substringBefore('|')).build()

  private fun key(cookie: Cookie): String =
    "${cookie.domain}|${cookie.path}|${cookie.name}"
}
