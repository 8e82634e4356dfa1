/*
 * Turns raw subject names or codes into readable Dutch labels and into normalized keys for
 * matching. label cleans whitespace, looks the normalized form up in the alias table and otherwise
 * capitalises the input as given. key normalizes that label, so an alias and its full name give
 * the same key.
 */
package info.velvara.app.domain

import java.util.Locale

/**
 * Zet ruwe vakcodes ("wi", "wa") om naar leesbare Nederlandse vaknamen
 * en naar genormaliseerde sleutels.
 */
object PackSubjects {

    /**
     * Keys are already in normalized form, so aliases such as "mnt", "mentor" and "mentoraat" all
     * reach one label.
     */
    private val labels = mapOf(
        "wi" to "Wiskunde",
        "wa" to "Wiskunde A",
        "wb" to "Wiskunde B",
        "wc" to "Wiskunde C",
        "wd" to "Wiskunde D",
        "ne" to "Nederlands",
        "en" to "Engels",
        "du" to "Duits",
        "fa" to "Frans",
        "sp" to "Spaans",
        "sk" to "Scheikunde",
        "na" to "Natuurkunde",
        "bi" to "Biologie",
        "ak" to "Aardrijkskunde",
        "gs" to "Geschiedenis",
        "ec" to "Economie",
        "lo" to "Lichamelijke opvoeding",
        "mu" to "Muziek",
        "mnt" to "Mentoraat",
        "mentor" to "Mentoraat",
        "mentoraat" to "Mentoraat",
        "la" to "Latijn",
        "gr" to "Grieks",
        "be" to "Beeldende vorming",
        "beeldendevorming" to "Beeldende vorming",
        "artech" to "Artech",
        "informatica" to "Informatica",
        "wiskunde" to "Wiskunde",
        "nederlands" to "Nederlands",
        "engels" to "Engels",
        "duits" to "Duits",
        "frans" to "Frans",
        "spaans" to "Spaans",
        "scheikunde" to "Scheikunde",
        "natuurkunde" to "Natuurkunde",
        "biologie" to "Biologie",
        "aardrijkskunde" to "Aardrijkskunde",
        "geschiedenis" to "Geschiedenis",
        "economie" to "Economie",
        "lichamelijkeopvoeding" to "Lichamelijke opvoeding",
        "muziek" to "Muziek",
        "latijn" to "Latijn",
        "grieks" to "Grieks",
    )

    /**
     * Example: key("wa") gives label "Wiskunde A", then "wiskundea".
     */
    fun key(name: String): String = normalize(label(name))

    fun label(name: String): String {
        val cleaned = name.trim().replace(Regex("\\s+"), " ")
        // A blank input gets the label "Les", so key("") is "les".
        if (cleaned.isBlank()) return "Les"
        // Example: " W.I " normalizes to "wi" and gives "Wiskunde"; unknown names keep their
        // collapsed spacing.
        return labels[normalize(cleaned)] ?: cleaned.replaceFirstChar { it.titlecase(Locale("nl")) }
    }

    /**
     * Anything outside a–z and 0–9 is removed after lowercasing, including spaces, punctuation and
     * accented letters.
     */
    private fun normalize(name: String): String =
        name.trim()
            .lowercase(Locale("nl"))
            .replace(Regex("[^a-z0-9]"), "")
}
