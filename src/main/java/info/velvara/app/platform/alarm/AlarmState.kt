package info.velvara.app.platform.alarm

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Het alarm dat nu afgaat, gedeeld door [AlarmService] en [AlarmActivity]; null als er geen is. */
object AlarmState {
    private val _current = MutableStateFlow<RingingAlarm?>(null)
    val current: StateFlow<RingingAlarm?> = _current.asStateFlow()

    fun show(alarm: RingingAlarm) {
        _current.value = alarm
    }

    fun clear() {
        _current.value = null
    }
}
