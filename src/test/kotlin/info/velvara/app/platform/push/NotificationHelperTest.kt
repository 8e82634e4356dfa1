package info.velvara.app.platform.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import info.velvara.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A server notification is posted on its channel with the app's icon and opens its route. */
@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val shadow = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Reads the Intent wrapped in the content PendingIntent through its shadow and returns its
     * data URI as text.
     */
    private fun Notification.link() = shadowOf(contentIntent).savedIntent.data.toString()

    @Test
    fun notificationsGoToTheirChannelAndTheSameTagReplacesTheOldOne() {
        NotificationHelper.show(app, "Les vervalt", "Het 2e uur vervalt", "/dashboard", category = "lesuitval", tag = "uitval-1")
        // The same call made without the runtime permission posts nothing.
        assertTrue("nothing without permission", shadow.allNotifications.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationHelper.show(app, "Les vervalt", "Het 2e uur vervalt", "/dashboard", category = "lesuitval", tag = "uitval-1")
        val first = shadow.allNotifications.single()
        assertEquals(NotificationChannels.LESUITVAL, first.channelId)
        assertEquals(R.drawable.ic_notification, first.smallIcon.resId)
        assertEquals("velvara://open?path=%2Fdashboard", first.link())

        // This call has an empty title, an empty route and no category, so it checks the
        // fallbacks: the DEFAULT channel, the title Velvara, and a link to the prikbord panel.
        NotificationHelper.show(app, "", "Ann zoekt een fietsmaatje", "", tag = "fiets-prikbord-3")
        // The uitval-1 tag is reused, so this notification replaces the first one, and the count
        // below stays at 2.
        NotificationHelper.show(app, "Update", "Nieuw", "/dashboard", category = "lesuitval", tag = "uitval-1")
        val bike = shadow.allNotifications.single { it.extras.getString(Notification.EXTRA_TEXT) == "Ann zoekt een fietsmaatje" }
        assertEquals(2, shadow.allNotifications.size)
        assertEquals(NotificationChannels.DEFAULT, bike.channelId)
        assertEquals("Velvara", bike.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("velvara://open?path=%2Fdashboard%3Fpanel%3Dprikbord", bike.link())
    }
}
