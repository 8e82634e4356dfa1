package info.velvara.app.platform.alarm

/** Details of an alarm that is currently ringing. */
data class RingingAlarm(
    val label: String,
    val subject: String?,
    val room: String?,
    val lessonStart: String?,
    val snoozeMinutes: Int,
)
