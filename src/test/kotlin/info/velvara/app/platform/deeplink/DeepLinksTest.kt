package info.velvara.app.platform.deeplink

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeepLinksTest {

    /**
     * Uri.parse needs the Android framework, so the class runs under Robolectric with a plain
     * Application.
     */
    private fun parse(link: String) = DeepLinks.parse(Uri.parse(link))

    @Test
    fun authLinkCarriesItsCodeAndBlankCodesAreIgnored() {
        // The host is upper case here and still matches, so the host check ignores case.
        assertEquals(DeepLinkResult.AuthCode("abc123"), parse("velvara://AUTH?code=abc123"))
        // %20 decodes to a single space, and a code that is only blank is ignored.
        assertEquals(DeepLinkResult.Ignore, parse("velvara://auth?code=%20"))
        assertEquals(DeepLinkResult.Ignore, parse("velvara://elsewhere?code=abc"))
        assertEquals(DeepLinkResult.Ignore, DeepLinks.parse(null))
    }

    @Test
    fun openLinkRoutesToScreens() {
        // The path decodes to /dashboard?panel=prikbord, which routes to the second segment of the
        // samen screen.
        assertEquals(DeepLinkResult.Open("samen?segment=2"), parse("velvara://open?path=%2Fdashboard%3Fpanel%3Dprikbord"))
        assertEquals(DeepLinkResult.Open("schedule"), parse("velvara://open?path=%2Fdashboard%3Fproposal%3D7"))
        // The crew value a/b keeps its slash percent-encoded as a%2Fb, so it stays one route
        // argument.
        assertEquals(DeepLinkResult.Open("crew/join/a%2Fb"), DeepLinks.routeForPath("/register?crew=a/b"))
        // Login, blank and unknown paths all fall back to today.
        assertEquals(DeepLinkResult.Open("today"), DeepLinks.routeForPath("/login"))
        assertEquals(DeepLinkResult.Open("today"), DeepLinks.routeForPath("  "))
        assertEquals(DeepLinkResult.Open("today"), DeepLinks.routeForPath("/unknown"))
    }

    @Test
    fun moderationStaysAWebPath() {
        // Any moderation value leaves a web path with moderation=1 and the scheme and host
        // dropped.
        assertEquals(DeepLinkResult.Web("/dashboard?moderation=1"), DeepLinks.routeForPath("https://app.example/dashboard?moderation=yes"))
    }
}
