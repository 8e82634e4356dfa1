package info.velvara.app.ui.roster

/** A platform with its display name, description and help page path. */
internal data class PlatformInfo(
    val id: String,
    val name: String,
    val description: String,
    val helpPath: String,
)
