/*
 * Renders the morning home-screen widget from the cached morning snapshot. provideGlance takes the
 * cache from the application container and reads the snapshot once before drawing, then reads it
 * again each time the cache's morningSaves value changes. Each snapshot goes through
 * morningWidgetState into MorningWidgetContent.
 */
package info.velvara.app.platform.widget

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import info.velvara.app.VelvaraApp
import info.velvara.app.data.local.MorningSnapshot
import info.velvara.app.domain.morningWidgetState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Home-screen-widget voor de ochtend — leest de gecachte ochtend-snapshot. */
class MorningWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val cache = (context.applicationContext as VelvaraApp).container.cache
        // runCatching turns any exception from loadMorning into null, so a failed read still draws
        // a widget.
        val read: suspend () -> MorningSnapshot? = {
            runCatching { withContext(Dispatchers.IO) { cache.loadMorning() } }.getOrNull()
        }
        val first = read()
        provideContent {
            // Each save is read again, also while Glance keeps this session open after a drawing.
            val saves by cache.morningSaves.collectAsState()
            // produceState relaunches its read whenever saves changes and keeps showing the
            // previous snapshot until that read finishes.
            val snapshot by produceState(first, saves) { value = read() }
            MorningWidgetContent(context, morningWidgetState(snapshot))
        }
    }
}
