@file:Suppress("ObjectLiteralToLambda", "unused")

package info.velvara.app.ui.crew

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The label of the rename dialog's confirm button. */
internal object CrewManageScreenParts {
    internal val saveLabel: @Composable (RowScope.() -> Unit) = {
        Text("Opslaan")
    }
}
