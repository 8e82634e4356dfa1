/*
 * Loads a crew's Prikbord posts from the API through safeApi and stores each fetched list in
 * JsonCache, which cached() reads back without a network call. create and delete go straight to
 * the API and leave the cache alone.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.api.VelvaraApi
import info.velvara.app.data.api.dto.PrikbordCreateRequest
import info.velvara.app.data.api.dto.PrikbordDeleteRequest
import info.velvara.app.data.api.dto.PrikbordPostDto
import info.velvara.app.data.api.safeApi
import info.velvara.app.data.local.JsonCache

class PrikbordRepository(
    private val api: VelvaraApi,
    private val cache: JsonCache,
) {
    suspend fun posts(crewId: String): List<PrikbordPostDto> {
        val posts = safeApi { api.prikbord(crewId) }.posts
        // Saving here is what keeps cached() current. Creating or deleting a post does not update
        // the cache, so it lags until the next posts() call.
        cache.savePrikbord(crewId, posts)
        return posts
    }

    fun cached(crewId: String): List<PrikbordPostDto> = cache.loadPrikbord(crewId)

    suspend fun create(crewId: String, text: String): PrikbordPostDto? =
        safeApi {
            // The text is trimmed before sending. The result is null when the response carries no
            // post.
            api.createPrikbordPost(PrikbordCreateRequest(crewId = crewId, text = text.trim()))
        }.post

    /**
     * Returns the server's message, or a fixed fallback text when the response has none.
     */
    suspend fun delete(crewId: String, postId: String): String =
        safeApi {
            api.deletePrikbordPost(PrikbordDeleteRequest(crewId = crewId, postId = postId))
        }.message ?: "Bericht verwijderd."
}
