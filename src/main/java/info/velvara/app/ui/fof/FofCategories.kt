package info.velvara.app.ui.fof

/** The fixed category set for submitted statements. */
val fofCategories = listOf(
    "Mediawijsheid", "Burgerschap", "Maatschappij", "Trends",
    "Socials", "Gaming", "Geld",
)
