/*
 * Runs BikeRepository against queued MockWebServer responses. It checks that invites are parsed,
 * that unlink reports success from an empty body, and that setForecast returns the server's flag.
 * Afterwards it reads the recorded requests in call order to check what was sent.
 */
package info.velvara.app.data.repo

import info.velvara.app.data.local.JsonCache
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BikeRepositoryTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun friendsInvitesUnlinkAndForecast() = runBlocking {
        // apiFor points the client at this server, and the cache uses default Json settings.
        val bike = BikeRepository(apiFor(server), JsonCache(RuntimeEnvironment.getApplication(), Json))
        server.enqueue(MockResponse().setBody("""{"invites":[{"friendEmail":"mo@school.nl"}]}"""))
        // The unlink reply is empty, so the success text checked below comes from the repository
        // and not from the server.
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("""{"fiets_forecast_enabled":false}"""))
        assertEquals("mo@school.nl", bike.invites().invites.single().friendEmail)
        assertEquals("Fietsvriend ontkoppeld.", bike.unlink("mo@school.nl"))
        // The server's answer wins over the requested value.
        assertFalse(bike.setForecast(true))
        // Skips the invites request so the next two checks see unlink and then forecast.
        server.takeRequest()
        // Unlink sends the friend's email as a JSON body.
        assertEquals("""{"friendEmail":"mo@school.nl"}""", server.takeRequest().body.readUtf8())
        assertEquals("/api/settings/fiets-forecast" to """{"enabled":true}""", server.takeRequest().run { path to body.readUtf8() })
    }
}
