package info.velvara.app.data.auth

/** Persistence seam for [PersistentCookieJar]. */
public interface CookieStorage {
    public fun put(key: String, value: String)
    public fun remove(key: String)
    public fun all(): Map<String, String>
    /**
     * Removes only cookie entries; other data in the same backing store stays.
     */
    public fun clearCookies()
}
