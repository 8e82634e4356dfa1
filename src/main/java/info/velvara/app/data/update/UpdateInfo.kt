package info.velvara.app.data.update

import kotlinx.serialization.Serializable

/**
 * Beschrijving van een beschikbare update, zoals geserveerd door
 * `downloads/version.json` onder de basis-URL.
 *
 * `apkUrl` mag absoluut zijn of relatief aan de basis-URL.
 */
@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String = "",
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long? = null,
    val notes: String = "",
    val mandatory: Boolean = false,
    val publishedAt: String? = null,
) {
    /**
     * Update is aangeboden als de server-versie hoger is dan de huidige.
     * Alleen `versionCode` wordt vergeleken, niet `versionName`.
     */
    fun isNewerThan(currentVersionCode: Int): Boolean = versionCode > currentVersionCode

    fun resolvedApkUrl(baseUrl: String): String {
        if (apkUrl.startsWith("https://") || apkUrl.startsWith("http://")) return apkUrl
        return baseUrl.trimEnd('/') + "/" + apkUrl.trimStart('/')
    }
}
