package info.velvara.app.platform.alarm

/**
 * Het soort gepland alarm, elk met een eigen request-code.
 */
enum class AlarmKind(val requestCode: Int) {
    /**
     * Request codes must stay distinct so each kind gets its own PendingIntent.
     */
    REAL(1001),
    SNOOZE(1011),
    TEST(1021),
    PRECHECK(1031),
    ;
}
