package info.velvara.app.ui.fof

/** Acties van het Feit-of-fabel-scherm naar [FeitOfFabelViewModel.onIntent]. */
sealed interface FofIntent {
    data class Vote(val votedFact: Boolean) : FofIntent
    data object DismissNotice : FofIntent
    /** [slug] null selects "Alles". */
    data class SelectCategory(val slug: String?) : FofIntent
}

/** Een categorie in de filterrij "Stellingen uit". */
data class FofCategory(val slug: String, val name: String)
