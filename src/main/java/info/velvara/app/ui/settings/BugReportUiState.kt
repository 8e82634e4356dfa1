package info.velvara.app.ui.settings

/** Bug-rapport formulier, onderdeel van Instellingen. */
data class BugReportUiState(
    val description: String = "",
    val name: String = "",
    val email: String = "",
    val screenshot: ByteArray? = null,
    val sending: Boolean = false,
    val notice: String? = null,
    val noticeError: Boolean = false,
)
