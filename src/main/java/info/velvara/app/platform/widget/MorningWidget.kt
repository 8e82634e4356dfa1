package info.velvara.app.platform.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import info.velvara.app.VelvaraApp
import info.velvara.app.domain.morningWidgetState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Home-screen-widget voor de ochtend — leest de gecachte ochtend-snapshot. */
class MorningWidget : GlanceAppWidget() {

    /**
     * Any failure while reading the cache gives a null snapshot, so the widget still renders a
     * state instead of failing.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snapshot = runCatching {
            // The disk read runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                (context.applicationContext as VelvaraApp).container.cache.loadMorning()
            }
        }.getOrNull()
        val state = morningWidgetState(snapshot)
        provideContent { MorningWidgetContent(context, state) }
    }
}
