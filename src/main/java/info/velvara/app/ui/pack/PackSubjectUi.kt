package info.velvara.app.ui.pack

import info.velvara.app.data.local.PackItem

/** Eén vak in de Packluik-weergave. */
data class PackSubjectUi(
    val key: String,
    val name: String,
    val start: String?,
    val room: String,
    val items: List<PackItem>,
    /** Dag-sleutel voor deze vak-card; standaard leeg. */
    val dayKey: String = "",
    /** Dag-label voor een dag-koptekst; standaard leeg. */
    val dayLabel: String = "",
    val perDay: Boolean = false,
) {
    /**
     * Both are recomputed from items on every read, e.g. 2 of 5 checked gives checked 2, total 5.
     */
    val checked get() = items.count { it.checked }
    val total get() = items.size
}
