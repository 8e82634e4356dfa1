package info.velvara.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import java.util.concurrent.atomic.AtomicInteger

/**
 * Schermen met gevoelige inhoud weigeren schermafdrukken en de zichtbaarheid in recent-taken.
 *
 * We tellen actieve instanties en wissen de vlag pas als de laatste vertrekt.
 */

private val SECURE_SCREENS = AtomicInteger(0)

/**
 * Walks the wrapper chain down to the Activity; returns null if the chain ends without one.
 */
fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

@Composable
fun SecureScreen() {
    val view = LocalView.current
    DisposableEffect(view) {
        val activity = view.context.findActivity()
        // Counted even when no Activity is found, so every dispose has a matching increment.
        SECURE_SCREENS.incrementAndGet()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // Clears only when the last secure screen leaves; with two shown, disposing one keeps
            // FLAG_SECURE set.
            if (SECURE_SCREENS.decrementAndGet() <= 0) {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}
