/*
 * A single stored lambda, so AuthLayout hands IconButton the same instance on every recomposition.
 * Its description serves screen readers.
 */
package info.velvara.app.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon

import info.velvara.app.ui.theme.VelvaraTheme

// Terug-pijl in de kop van AuthLayout.
internal object AuthLayoutIcons {
    val backArrow: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, "Terug", tint = VelvaraTheme.colors.ink)
    }
}
