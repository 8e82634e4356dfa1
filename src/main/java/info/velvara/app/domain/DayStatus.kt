package info.velvara.app.domain

/** High-level state of "right now". */
enum class DayStatus {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    LES,

    PAUZE,

    VELVARA,

    VRIJ,

    VOOR,

    WEEKEND,

    GEEN_ROOSTER,
}
