/*
 * Wraps the user-related VelvaraApi endpoints, sending each call through safeApi. Read calls
 * return the DTO as is. Write calls return the server's message, or a fixed Dutch text when that
 * message is null. updateAvatar Base64-encodes image bytes into a JSON request. bugReport builds
 * multipart text and file parts.
 */
package info.velvara.app.data.repo

import android.util.Base64
import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.AvatarRequest
import info.velvara.app.data.api.dto.AvatarResponse
import info.velvara.app.data.api.dto.KlasRequest
import info.velvara.app.data.api.dto.ProfileUpdateRequest
import info.velvara.app.data.api.dto.RichtingRequest
import info.velvara.app.data.api.dto.SchoolStatusResponse
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.api.safeApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class UserRepository(private val api: VelvaraApi) {
    suspend fun me(): UserDto = safeApi { api.me() }
    suspend fun profile(): UserDto = safeApi { api.profile() }

    /**
     * Every argument defaults to null, so callers name only the fields they want to send; any
     * omitted field goes into ProfileUpdateRequest as null.
     */
    suspend fun updateProfile(
        bio: String? = null,
        klas: String? = null,
        favoriteActivities: List<String>? = null,
        showAvatar: Boolean? = null,
        crewStatusDetail: Boolean? = null,
        pushNotificationsEnabled: Boolean? = null,
    ): String = safeApi {
        api.updateProfile(
            ProfileUpdateRequest(
                bio = bio,
                pushNotificationsEnabled = pushNotificationsEnabled,
                klas = klas,
                favoriteActivities = favoriteActivities,
                showAvatar = showAvatar,
                crewStatusDetail = crewStatusDetail,
            ),
        )
    }.message ?: "Profiel bijgewerkt."

    suspend fun setRichting(richting: String): String =
        safeApi { api.setRichting(RichtingRequest(richting = richting)) }.message ?: "Richting opgeslagen."

    /**
     * The JPEG is encoded on Dispatchers.IO, off the caller's thread. NO_WRAP keeps the Base64
     * text free of line breaks.
     */
    suspend fun updateAvatar(jpeg: ByteArray): AvatarResponse = withContext(Dispatchers.IO) {
        val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        safeApi { api.updateAvatar(AvatarRequest(b64)) }
    }

    suspend fun setKlas(klas: String): String =
        safeApi { api.setKlas(KlasRequest(klas = klas)) }.message ?: "Klas opgeslagen."

    suspend fun schoolStatus(): SchoolStatusResponse = safeApi { api.schoolStatus() }

    /** In-app bugmelding; optionele screenshot als multipart-bijlage. */
    suspend fun bugReport(
        description: String,
        name: String?,
        email: String?,
        screenshot: ByteArray?,
        screenshotName: String?,
        screenshotMime: String?,
    ): String {
        // This one plain-text media type is shared by the description, name and email parts.
        val text = "text/plain".toMediaType()
        // With no screenshot, part stays null and no file part is built. If screenshotMime is null
        // or unparsable, toMediaTypeOrNull yields null, so the file body carries no content type.
        val part = screenshot?.let {
            MultipartBody.Part.createFormData(
                "screenshot",
                screenshotName,
                it.toRequestBody(screenshotMime?.toMediaTypeOrNull()),
            )
        }
        return safeApi {
            api.bugReport(
                description = description.toRequestBody(text),
                naam = name?.takeIf { it.isNotBlank() }?.toRequestBody(text),
                email = email?.takeIf { it.isNotBlank() }?.toRequestBody(text),
                screenshot = part,
            )
        }.message ?: "Bedankt! Je bugmelding is verzonden."
    }
}
