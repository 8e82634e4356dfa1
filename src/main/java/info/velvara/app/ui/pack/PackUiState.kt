/*
 * Holds the packing-screen state: the loaded day, per-subject entries and the current step index;
 * progress totals are recomputed from the subject list on every read.
 */
package info.velvara.app.ui.pack

import info.velvara.app.domain.PackDay

data class PackUiState(
    val loading: Boolean = true,
    val fromCache: Boolean = false,
    val error: String? = null,
    val day: PackDay? = null,
    val subjects: List<PackSubjectUi> = emptyList(),
    /** De vak-stap die nu centraal staat, zie [current]. */
    val index: Int = 0,
    val done: Boolean = false,
    val email: String = "demo",
    val notice: String? = null,
) {
    /**
     * Null when index falls outside subjects, for example index 0 with an empty list.
     */
    val current: PackSubjectUi? get() = subjects.getOrNull(index)
    val totalChecked: Int get() = subjects.sumOf { it.checked }
    val totalItems: Int get() = subjects.sumOf { it.total }
}
