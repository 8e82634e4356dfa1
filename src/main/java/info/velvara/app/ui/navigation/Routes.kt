package info.velvara.app.ui.navigation

import android.net.Uri

/**
 * Alle navigatie-routes van de app. Centraal opgesomd om typefouten te voorkomen.
 */
object Routes {
    // Auth
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGOT = "forgot"
    const val MFA = "mfa"

    // Hoofd-tabs
    const val TODAY = "today"
    const val SCHEDULE = "schedule"
    const val ACTIVITY = "activity"
    const val SETTINGS = "settings"

    // Detail-schermen
    const val PROFILE = "profile"
    const val NOTIFICATIONS = "notifications"
    const val ABOUT = "about"
    const val BUG_REPORT = "bug-report"

    // Samen-mode + Prikbord
    const val SAMEN = "samen"
    const val PRIKBORD = "prikbord"

    // Onderdelen van Samen
    const val CHAT = "chat/{crewId}"
    const val DM_LIST = "dms"
    /**
     * dm() fills this in with an encoded email.
     */
    const val DM = "dm/{email}"
    const val CREW_MANAGE = "crew/manage"
    const val CREW_CREATE = "crew/create"
    const val CREW_JOIN = "crew/join"
    /** Crew-uitnodiging met code als argument. */
    const val CREW_JOIN_CODE = "crew/join/{code}"

    // Feit of Fabel
    const val FOF = "feitofabel"
    const val FOF_SUBMIT = "feitofabel/submit"

    // Huiswerk
    const val HOMEWORK = "homework"
    // Alarm
    const val ALARM = "alarm"

    // Packluik
    const val PACK = "pack"

    // Rooster-koppeling
    const val ROSTER_CONNECT = "roster-connect"
    /**
     * rosterPlatform() inserts platform as given, without Uri.encode.
     */
    const val ROSTER_PLATFORM = "roster-platform/{platform}"

    /** Route met argument helpers. */
    fun chat(crewId: String) = "chat/${Uri.encode(crewId)}"
    fun dm(email: String) = "dm/${Uri.encode(email)}"
    fun rosterPlatform(platform: String) = "roster-platform/$platform"

    /** Route voor een crew-uitnodiging met code. */
    fun crewJoin(code: String) = "crew/join/${Uri.encode(code)}"
}
