/*
 * Drives a packing checklist for one target school day, publishing one list of items per lesson
 * subject through a StateFlow. load refreshes the user and fetches remote pack state at the same
 * time, then renderPack merges that with the local copy, rebuilds the subjects and restores
 * progress only when it belongs to the same plan date. Every edit ends in commit, which rewrites
 * packState (general lists, per-day lists, progress), publishes the UI state and queues a save.
 * The fields packState, planKey and userChangedSinceLoad are shared by the load path and the edit
 * path.
 */
package info.velvara.app.ui.pack

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.velvara.app.data.api.ApiException
import info.velvara.app.data.api.dto.PackProgressDto
import info.velvara.app.data.api.dto.PackStateDto
import info.velvara.app.data.api.dto.UserDto
import info.velvara.app.data.api.toWeek
import info.velvara.app.data.local.PackItem
import info.velvara.app.data.repo.AuthRepository
import info.velvara.app.data.repo.PackRepository
import info.velvara.app.data.repo.PackStateSync
import info.velvara.app.domain.AlarmPlanner
import info.velvara.app.domain.LessonFilter
import info.velvara.app.domain.PackDay
import info.velvara.app.domain.PackLesson
import info.velvara.app.domain.PackPlanner
import info.velvara.app.domain.PackSubjects
import java.time.ZonedDateTime
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PackViewModel(
    private val auth: AuthRepository,
    private val packRepo: PackRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(PackUiState())
    val state: StateFlow<PackUiState> = _state.asStateFlow()

    /**
     * In-memory pack state, replaced as a whole by renderPack and by every commit; commit builds
     * each new state from it.
     */
    private var packState = PackStateDto()
    /**
     * Target day's date as text, or empty when there is no target day; stored progress is reused
     * and saves are queued only when it is non-blank.
     */
    private var planKey = ""
    /**
     * Set after the first render so later loads keep the current list on screen instead of showing
     * the loading indicator.
     */
    private var rendered = false
    /**
     * True when the user edited after the current load started; renderPack then keeps the local
     * copy rather than a remote copy fetched before those edits.
     */
    private var userChangedSinceLoad = false

    init {
        // Shows the cached user's list at once, without uploading, before the network load
        // finishes.
        auth.cachedUser()?.let { renderPack(it, null, fromCache = false, uploadLocal = false) }
        load()
    }

    fun load() {
        userChangedSinceLoad = false
        _state.value = _state.value.copy(loading = !rendered, error = null)
        viewModelScope.launch {
            val cached = auth.cachedUser()
            // The remote fetch runs alongside the user refresh; an API failure becomes null, while
            // cancellation is rethrown so that pull.cancel() still stops it.
            val pull = async {
                try {
                    packRepo.fetch()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiException) {
                    null
                }
            }
            var fromCache = false
            // If the refresh fails with an API error, the user read before the request is used and
            // the screen is marked as showing cached data.
            val user = try {
                auth.refreshMe()
            } catch (e: ApiException) {
                fromCache = true
                cached
            }
            if (user == null) {
                // With no user nothing is rendered, so the pending fetch is cancelled and only the
                // error is shown.
                pull.cancel()
                _state.value = _state.value.copy(
                    loading = false,
                    error = "Je rooster kon niet worden geladen.",
                )
                return@launch
            }
            renderPack(user, pull.await(), fromCache, uploadLocal = true)
        }
    }

    private fun renderPack(user: UserDto, remote: PackStateDto?, fromCache: Boolean, uploadLocal: Boolean) {
        // A missing or blank email keys local storage under "demo".
        val email = user.email?.takeIf { it.isNotBlank() } ?: "demo"
        val now = ZonedDateTime.now(AlarmPlanner.zone)
        // A null day leaves planKey empty and produces no subjects.
        val day = PackPlanner.targetDay(now, user.toWeek())
        planKey = day?.date?.toString().orEmpty()
        val cached = packRepo.cached(email)
        // If the user edited during this load, the local copy wins outright; otherwise
        // PackStateSync.newest picks between the local and remote copies.
        val merged = when {
            userChangedSinceLoad && uploadLocal -> cached
            else -> PackStateSync.newest(cached, remote)
        }
        if (merged != null) packRepo.saveLocal(email, merged)
        packState = merged ?: PackStateDto()
        // Progress saved for another date is ignored, so a new day starts at the first subject
        // with nothing checked.
        val progress = packState.progress?.takeIf { it.date == planKey && planKey.isNotBlank() }
        val subjects = buildSubjects(day, packState.config, packState.configDays)
        // The saved index is clamped to the subject list: index 7 with three subjects becomes 2,
        // and with no subjects the upper bound stays 0.
        val index = progress?.let { it.index.coerceIn(0, maxOf(0, subjects.lastIndex)) } ?: 0
        val done = progress?.completed == true && subjects.isNotEmpty()
        rendered = true
        _state.value = _state.value.copy(
            loading = false,
            fromCache = fromCache,
            error = null,
            day = day,
            subjects = subjects,
            index = index,
            done = done,
            email = email,
            notice = null,
        )
        // Uploads only when the local copy itself was chosen (identity check) and it has edits,
        // there is no remote copy, or it is at least as new: local updatedAt 200 against remote
        // 150 is queued.
        if (uploadLocal && merged != null && merged === cached &&
            (userChangedSinceLoad || remote == null || cached.updatedAt >= remote.updatedAt)
        ) {
            packRepo.queueSave(email, merged)
        }
        // Network renders clear the edit flag, so the next load is merged normally again.
        if (uploadLocal) userChangedSinceLoad = false
    }

    // ---- per-vak lijst ----

    fun toggle(itemIndex: Int) {
        val s = _state.value
        // Without a current subject, or with an index outside the list, nothing changes; index and
        // done are kept as they are.
        val subject = s.current ?: return
        val items = subject.items.toMutableList()
        val item = items.getOrNull(itemIndex) ?: return
        items[itemIndex] = item.copy(checked = !item.checked)
        updateCurrent(subject.copy(items = items), s.done, s.index)
    }

    fun addItem(name: String) {
        val s = _state.value
        val subject = s.current ?: return
        val clean = cleanItemName(name)
        if (clean.isBlank()) return
        // Duplicates are compared case-insensitively after cleaning, so "Schrift" and "schrift "
        // count as the same item.
        if (subject.items.any { it.name.equals(clean, ignoreCase = true) }) {
            _state.value = s.copy(notice = "Dit item staat al in je lijst.")
            return
        }
        if (subject.items.size >= MAX_ITEMS) {
            _state.value = s.copy(notice = "Maximaal $MAX_ITEMS items per vak.")
            return
        }
        // The new item starts unchecked and is appended at the end.
        updateCurrent(subject.copy(items = subject.items + PackItem(clean)), s.done, s.index)
    }

    fun removeItem(itemIndex: Int) {
        val s = _state.value
        val subject = s.current ?: return
        val items = subject.items.toMutableList()
        if (itemIndex !in items.indices) return
        items.removeAt(itemIndex)
        updateCurrent(subject.copy(items = items), s.done, s.index)
    }

    /** Doorgaan naar het volgende vak of de eindstand. */
    fun next() {
        val s = _state.value
        if (s.subjects.isEmpty()) return
        // Moving past the last subject keeps the index and marks the session done instead.
        if (s.index < s.subjects.lastIndex) {
            commit(s.subjects, s.index + 1, done = false)
        } else {
            commit(s.subjects, s.index, done = true)
        }
    }

    fun previous() {
        val s = _state.value
        if (s.index > 0) commit(s.subjects, s.index - 1, done = false)
    }

    fun goTo(index: Int) {
        val s = _state.value
        // Jumping to the subject already shown does nothing, so no save is queued.
        if (index in s.subjects.indices && index != s.index) commit(s.subjects, index, done = false)
    }

    /** Begin opnieuw bij het eerste vak; zonder vakken wordt alleen de sessie teruggezet. */
    fun restart() {
        val s = _state.value
        if (s.subjects.isEmpty()) {
            // With no subjects only the UI session is reset and nothing is stored.
            _state.value = s.copy(index = 0, done = false)
            return
        }
        commit(s.subjects, 0, done = false)
    }

    fun dismissNotice() { _state.value = _state.value.copy(notice = null) }

    fun flush() = packRepo.flush()

    // ---- per-dag-regels ----

    /** Leg de huidige lijst van dit vak vast voor deze specifieke dag. */
    fun useDayList() {
        val s = _state.value
        val subject = s.current ?: return
        // Only sets the flag; commit then copies the current items into the per-day list for this
        // dayKey.
        if (subject.perDay || subject.dayKey.isBlank()) return
        updateCurrent(subject.copy(perDay = true), s.done, s.index)
    }

    /** Terug naar de algemene lijst; de dag-override valt weg. */
    fun useAlwaysList() {
        val s = _state.value
        val subject = s.current ?: return
        if (!subject.perDay || subject.dayKey.isBlank()) return
        // Removes this day's override and drops the subject's whole day map once it has no days
        // left.
        val days = packState.configDays.toMutableMap()
        val dayMap = days[subject.key]?.toMutableMap()
        dayMap?.remove(subject.dayKey)
        if (dayMap.isNullOrEmpty()) days.remove(subject.key) else days[subject.key] = dayMap
        // The general list is used if one is stored, otherwise the preset for the subject name.
        val always = packState.config[subject.key]
            ?: PackPlanner.presetItems(subject.name)
        // withChecks keeps the checks already saved for this subject on the new item names.
        val updated = subject.copy(perDay = false, items = withChecks(normalizedNames(always), subject.key))
        val subjects = s.subjects.toMutableList()
        if (s.index !in subjects.indices) return
        subjects[s.index] = updated
        // The edited day map is passed in so commit does not write the removed entry back, and
        // because updated is not per-day its items go into the general list.
        commit(subjects, s.index, s.done, configSubject = updated, configDaysOverride = days)
    }

    private fun updateCurrent(subject: PackSubjectUi, done: Boolean, index: Int) {
        val s = _state.value
        val subjects = s.subjects.toMutableList()
        if (s.index !in subjects.indices) return
        subjects[s.index] = subject
        commit(subjects, index, done, configSubject = subject)
    }

    /**
     * Werk lijstconfiguratie en voortgang bij en plan de sync zodra er een doeldag is.
     */
    private fun commit(
        subjects: List<PackSubjectUi>,
        index: Int,
        done: Boolean,
        configSubject: PackSubjectUi? = null,
        configDaysOverride: Map<String, Map<String, List<String>>>? = null,
    ) {
        val s = _state.value
        var config = packState.config
        var configDays = packState.configDays
        // Without a configSubject both list maps stay unchanged and only progress is rewritten.
        val itemNames = configSubject?.items?.map { it.name }.orEmpty()
        config = when {
            configSubject == null -> config
            configSubject.perDay -> config
            else -> config + (configSubject.key to itemNames)
        }
        // An explicit override map wins; otherwise a per-day subject stores its item names under
        // its dayKey.
        configDays = configDaysOverride ?: if (configSubject != null && configSubject.perDay && configSubject.dayKey.isNotBlank()) {
            val dayMap = configDays[configSubject.key].orEmpty().toMutableMap()
            dayMap[configSubject.dayKey] = itemNames
            configDays + (configSubject.key to dayMap)
        } else {
            configDays
        }
        val ts = System.currentTimeMillis()
        // Keeps updatedAt strictly increasing even when the clock is unchanged or goes back:
        // previous 1000 and clock 1000 gives 1001.
        val updatedAt = maxOf(ts, packState.updatedAt + 1L)
        // Checked names for every subject are saved trimmed and in lower case, so withChecks can
        // match them without regard to case.
        val checks = subjects.associate { sub ->
            sub.key to sub.items.filter { it.checked }.map { it.name.lowercase(Locale("nl")).trim() }
        }
        packState = packState.copy(
            version = 1,
            updatedAt = updatedAt,
            config = config,
            configDays = configDays,
            progress = PackProgressDto(
                date = planKey,
                index = index,
                completed = done,
                checks = checks,
                updatedAt = updatedAt,
            ),
        )
        _state.value = s.copy(subjects = subjects, index = index, done = done, notice = null)
        // Lets a load still in progress keep these edits instead of replacing them with older
        // remote data.
        userChangedSinceLoad = true
        // Without a target day the changes stay in memory and are not queued for saving.
        if (planKey.isNotBlank()) {
            packRepo.queueSave(s.email, packState)
        }
    }

    /** Bouw de weergave-vakken voor de gekozen dag; per-dag-override wint van de algemene lijst. */
    private fun buildSubjects(
        day: PackDay?,
        config: Map<String, List<String>>,
        configDays: Map<String, Map<String, List<String>>>,
    ): List<PackSubjectUi> {
        if (day == null) return emptyList()
        // ISO day-of-week number as text, "1" for Monday through "7" for Sunday; it keys the
        // per-day lists.
        val dayKey = day.date.dayOfWeek.value.toString()
        val dayName = LessonFilter.dayName(day.date)
        return PackPlanner.subjectsFor(day).map { lesson ->
            val key = PackSubjects.key(lesson.subject)
            // Lookup order is the per-day override, then the general list, then the preset items.
            val override = configDays[key]?.get(dayKey)
            val raw = override
                ?: config[key]
                ?: PackPlanner.presetItems(lesson.subject)
            val names = normalizedNames(raw)
            PackSubjectUi(
                key = key,
                name = lesson.subject,
                start = lesson.start?.toString()?.take(5),
                room = lesson.room,
                items = withChecks(names, key),
                dayKey = dayKey,
                dayLabel = dayName,
                perDay = override != null,
            )
        }
    }

    /**
     * Cleans each name, drops blanks, keeps the first of any case-insensitive duplicates and stops
     * after MAX_ITEMS.
     */
    private fun normalizedNames(raw: List<String>): List<String> =
        raw.asSequence()
            .map(::cleanItemName)
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale("nl")) }
            .take(MAX_ITEMS)
            .toList()

    private fun withChecks(names: List<String>, key: String): List<PackItem> {
        // Only progress for the current plan date supplies checks; otherwise every item starts
        // unchecked.
        val checked = packState.progress
            ?.takeIf { it.date == planKey && planKey.isNotBlank() }
            ?.checks
            ?.get(key)
            .orEmpty()
            .map { it.lowercase(Locale("nl")).trim() }
            .toSet()
        return names.map { name -> PackItem(name, name.lowercase(Locale("nl")) in checked) }
    }

    private fun cleanItemName(raw: String): String =
        raw.trim().replace(Regex("\\s+"), " ").take(MAX_ITEM_LENGTH)

    private companion object {
        const val MAX_ITEMS = 12
        const val MAX_ITEM_LENGTH = 60
    }

    // Test-helper: de lessen van de dag die nu getoond wordt.
    fun subjectsForTesting(): List<PackLesson> = _state.value.day?.lessons.orEmpty()
}
