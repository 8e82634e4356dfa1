package info.velvara.app.platform.dnd

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import info.velvara.app.domain.DndInterval

/**
 * Plant Niet-storen-alarmen met AlarmManager bij de start- en eind-grens van elke velvara.
 * Elke alarm-PendingIntent krijgt een eigen code voor een betrouwbare annulering; voor exacte
 * timing is het exact-alarm-recht vereist.
 */
class DndScheduler(private val context: Context) {
    private val alarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val prefs = context.getSharedPreferences("velvara_dnd_alarms", Context.MODE_PRIVATE)

    /**
     * Annuleert eerdere alarmen en plant nieuwe voor elk venster. Geeft alleen `true` als ELK
     * alarm gepland is.
     */
    @Synchronized
    fun schedule(intervals: List<DndInterval>): Boolean {
        // Removes alarms for intervals that are no longer in the list.
        cancelAll()
        // De gemaakte codes worden bewaard zodat cancelAll ze later kan annuleren.
        val codes = intervals.map { interval ->
            Triple(interval, codeFor(interval.start.epochSecond, 0), codeFor(interval.end.epochSecond, 1))
        }
        // Codes are saved before any alarm is set, so alarms set before a crash can still be
        // cancelled.
        prefs.edit().putString(KEY_CODES, codes.flatMap { listOf(it.second, it.third) }.joinToString(",")).apply()
        // Ook na een mislukt alarm worden de overige alarmen nog ingepland.
        return codes.fold(true) { ok, (interval, startCode, endCode) ->
            val startOk = scheduleOne(interval.start.toEpochMilli(), startCode, true, interval)
            val endOk = scheduleOne(interval.end.toEpochMilli(), endCode, false, interval)
            // Both scheduleOne calls run before the results are combined, so one failure never
            // skips later alarms.
            startOk && ok && endOk
        }
    }

    /** Plant één alarm; `true` als het echt is gezet, anders `false`. */
    private fun scheduleOne(
        atMillis: Long,
        requestCode: Int,
        isStart: Boolean,
        interval: DndInterval,
    ): Boolean {
        val intent = Intent(context, DndReceiver::class.java).apply {
            action = DndReceiver.ACTION_DND
            // Alleen de grenstijden van het velvara en of dit het start-alarm is.
            putExtra(DndReceiver.EXTRA_START, interval.start.toEpochMilli())
            putExtra(DndReceiver.EXTRA_END, interval.end.toEpochMilli())
            putExtra(DndReceiver.EXTRA_IS_START, isStart)
        }
        val pi = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return runCatching {
            // Below Android 12 the exact alarm is always attempted. Any exception, such as a
            // SecurityException, yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                // Zonder exact-alarm-recht: terugvallen op een niet-exact alarm.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
            }
        }.isSuccess
    }

    /**
     * Annuleert alle gemaakte alarmen. De alarmen worden uit de opgeslagen codes
     * gereconstrueerd — er is geen API om "alle PendingIntents" te enumereren.
     */
    @Synchronized
    fun cancelAll() {
        // With no saved key or only unparsable entries, there is nothing to cancel.
        val codes = prefs.getString(KEY_CODES, null)?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?: emptyList()
        codes.forEach { code ->
            val intent = Intent(context, DndReceiver::class.java).apply { action = DndReceiver.ACTION_DND }
            val pi = PendingIntent.getBroadcast(
                context,
                code,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            alarmManager.cancel(pi)
            pi.cancel()
        }
        // Pas na een VOLLEDIGE cancel-pass: bij een uitzondering halverwege
        // blijven de codes bewaard zodat een volgende pass de rest opruimt.
        prefs.edit().remove(KEY_CODES).apply()
    }

    /**
     * Example: 1_700_000_000 has no high 32 bits and masks to 626_258_176, which shifts to
     * 1_252_516_352. The start code is 1_252_516_352 and the end code is 1_252_516_353. The result
     * always lies in 0..Int.MAX_VALUE.
     */
    private fun codeFor(epochSeconds: Long, suffix: Int): Int {
        // 30-bits hash van de grenstijd; de laatste bit onderscheidt start (0) en eind (1).
        return (((epochSeconds xor (epochSeconds ushr 32)) and 0x3FFF_FFFFL).toInt() shl 1) + suffix
    }

    private companion object {
        const val KEY_CODES = "codes"
    }
}
