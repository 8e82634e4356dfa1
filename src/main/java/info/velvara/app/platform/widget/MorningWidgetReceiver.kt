/*
 * Ties the widget's lifecycle to its refresh schedule: enabling starts periodic work and requests
 * a refresh, each update re-ensures the schedule and refreshes again, and disabling cancels the
 * schedule.
 */
package info.velvara.app.platform.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Entry point for the home-screen widget — Android instantiates this to render it. */
class MorningWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = MorningWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetRefresh.ensurePeriodic(context)
        // Runs when the first instance is placed, so it passes true, unlike the routine request in
        // onUpdate.
        WidgetRefresh.requestRefresh(context, true)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Fires after the last instance is removed, so cancelling stops refreshes for a widget
        // nobody sees.
        WidgetRefresh.cancel(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetRefresh.ensurePeriodic(context)
        WidgetRefresh.requestRefresh(context)
    }
}
