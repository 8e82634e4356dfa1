package info.velvara.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Body van het push-preferences-verzoek: drie flat boolean-toggles, één per
 * categorie. Alle drie zijn verplicht.
 */
@Serializable
data class PushPrefsRequest(
    val roster: Boolean,
    val gaps: Boolean,
    val crew: Boolean,
)
