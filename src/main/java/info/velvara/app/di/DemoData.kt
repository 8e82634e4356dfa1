package info.velvara.app.di

import info.velvara.app.data.api.dto.BikeFriendDto
import info.velvara.app.data.api.dto.BikeMorningDto
import info.velvara.app.data.api.dto.BikeMorningFriendDto
import info.velvara.app.data.api.dto.BikeStatusResponse
import info.velvara.app.data.api.dto.ChatMessageDto
import info.velvara.app.data.api.dto.CrewMemberDto
import info.velvara.app.data.api.dto.CrewSummaryDto
import info.velvara.app.data.api.dto.DmContactDto
import info.velvara.app.data.api.dto.LessonDto
import info.velvara.app.data.api.dto.LiveMemberDto
import info.velvara.app.data.api.dto.PrikbordPostDto
import info.velvara.app.data.api.dto.RosterStateDto
import info.velvara.app.data.api.dto.StatementDto
import info.velvara.app.data.api.dto.UserDto

import java.time.Instant

/**
 * Demo mode: canned data for a fake account, so every screen can be explored without a real one.
 */
object DemoData {

    /** The demo "me", with the same seven lessons on every weekday. */
    fun user(): UserDto {
        // Each lesson lasts 49 minutes, with an 11-minute change between lessons (08:30–09:19,
        // then 09:30). The longer 41-minute break falls between 12:19 and 13:00.
        val day = listOf(
            lesson(1, "Wiskunde", "302", "08:30", "09:19"),
            lesson(2, "Nederlands", "214", "09:30", "10:19"),
            lesson(3, "Biologie", "105", "10:30", "11:19"),
            lesson(4, "Engels", "210", "11:30", "12:19"),
            lesson(5, "Geschiedenis", "118", "13:00", "13:49"),
            lesson(6, "Aardrijkskunde", "204", "14:00", "14:49"),
            lesson(7, "LO", "Gymzaal", "15:00", "15:49"),
        )
        // All five weekdays map to the same list instance, and there are no weekend keys, so every
        // weekday shows an identical roster.
        val week = listOf("Maandag", "Dinsdag", "Woensdag", "Donderdag", "Vrijdag").associateWith { day }
        // Every timestamp is computed per call from Instant.now(), so scrapedAt always reads as
        // just now. The crew summary's id matches joinedCrew, and its count of 4 equals the number of
        // entries in members().
        return UserDto(
            email = "demo@demo.example",
            naam = "Sanne de Vries",
            klas = "4V2",
            joinedCrew = "4v2-demo",
            isCrewOwner = true,
            schoolVerified = true,
            eindTijd = "15:59",
            bio = "Demo-account om de app te bekijken.",
            hasFixedSchedule = true,
            pushNotificationsEnabled = true,
            pushCategories = mapOf("roster" to true, "gaps" to true, "crew" to true),
            fietsMinuten = 15,
            showVrijStatus = true,
            scrapedAt = Instant.now().toString(),
            weeklySchedule = week,
            crews = listOf(CrewSummaryDto("4v2-demo", "4V2", true, 4)),
            schoolName = "Demoschool",
            schoolDomain = "demoschool.example",
        )
    }

    /**
     * The first entry is the demo user itself, with the same email, name and eindTijd as user(), so
     * screens can pick out "me" by email.
     */
    fun members() = listOf(
        CrewMemberDto("demo@demo.example", "Sanne de Vries", true, "fiets", "15:59"),
        CrewMemberDto("mo@demo.example", "Mo El Amrani", false, "fiets", "15:59"),
        CrewMemberDto("yara@demo.example", "Yara Jansen", false, "lopen", "15:49"),
        CrewMemberDto("noa@demo.example", "Noa Bakker", false, "ov", "16:20"),
    )

    fun liveMembers() = listOf(
        LiveMemberDto("demo@demo.example", "Sanne de Vries", null, "VELVARA", "302", "Wiskunde"),
        LiveMemberDto("yara@demo.example", "Yara Jansen", null, "PAUZE", null, null),
        LiveMemberDto("mo@demo.example", "Mo El Amrani", null, "VRIJ", null, null),
        LiveMemberDto("noa@demo.example", "Noa Bakker", null, "LES", "214", "Nederlands"),
    )

    /**
     * Posts run newest first with descending ids. The ages are 900 s (15 minutes) and 2400 s (40
     * minutes) before the call.
     */
    fun posts() = listOf(
        PrikbordPostDto("101", "Yara Jansen", "yara@demo.example",
            "Wie fietst er om 16:00 mee naar het station?", Instant.now().minusSeconds(900).toString(), null),
        PrikbordPostDto("100", "Mo El Amrani", "mo@demo.example",
            "Het 3e uur vervalt, mevrouw is er niet.", Instant.now().minusSeconds(2400).toString(), null),
    )

    /**
     * Mo's lastMessage matches the text of the newest message in chatMessages() for Mo, so the
     * preview agrees with the chat. Ages are 600 s (10 minutes) and 3600 s (1 hour).
     */
    fun contacts() = listOf(
        DmContactDto("mo@demo.example", "Mo El Amrani", conversationId = 12, lastMessage = "Tot straks bij de fietsen!",
            lastAt = Instant.now().minusSeconds(600).toString()),
        DmContactDto("yara@demo.example", "Yara Jansen", conversationId = 18, lastMessage = "Heb je het huiswerk van biologie?",
            lastAt = Instant.now().minusSeconds(3600).toString()),
    )

    fun statement() = StatementDto(
        id = "demo-statement",
        statement = "Een octopus heeft drie harten.",
        category = "Mediawijsheid",
        isFact = true,
        explanation = "Klopt: twee harten pompen bloed naar de kieuwen en één naar de rest van het lichaam.",
    )

    /**
     * The flat friend fields repeat Mo's friend entry, including the message text and 15
     * minutes. Yara's text follows from her times: 15:59 versus 16:20 is 21 minutes. The ISO times
     * are 600 s and 780 s (13 minutes) before the call.
     */
    fun bike() = BikeStatusResponse(
        linked = true,
        friends = listOf(
            BikeFriendDto("Mo El Amrani", "mo@demo.example", true, true, true,
                myTime = "08:30", friendTime = "08:30", myEnd = "15:59", friendEnd = "15:59",
                message = "Heen en terug dezelfde tijden. Fietst Mo mee?",
                myMinutes = 15, friendMinutes = 25,
                myDeparture = "08:10", friendDeparture = "08:00",
                myLastRefresh = Instant.now().minusSeconds(600).toString(),
                friendLastRefresh = Instant.now().minusSeconds(780).toString()),
            BikeFriendDto("Yara Jansen", "yara@demo.example", false,
                myEnd = "15:59", friendEnd = "16:20", message = "Terug verschillen jullie 21 minuten."),
        ),
        friendName = "Mo El Amrani",
        friendEmail = "mo@demo.example",
        match = true,
        message = "Heen en terug dezelfde tijden. Fietst Mo mee?",
        fietsMinuten = 15,
        myDeparture = "08:10",
        myStart = "08:30",
        myLastRefresh = Instant.now().minusSeconds(600).toString(),
        morning = BikeMorningDto(
            day = "vandaag",
            start = "08:30",
            departure = "08:10",
            travelMinutes = 15,
            bufferMinutes = 5,
            friendsSameStart = listOf("Mo"),
            friends = listOf(BikeMorningFriendDto("Mo", "mo@demo.example", "08:30", "08:00", true,
                Instant.now().minusSeconds(780).toString())),
        ),
    )

    /** The direct chat with Mo when [peer] is Mo, otherwise the group chat. */
    fun chatMessages(peer: String? = null): List<ChatMessageDto> =
        if (peer == "mo@demo.example") listOf(
            ChatMessageDto(31, "mo@demo.example", "mo@demo.example", "Mo El Amrani",
                text = "Tot straks bij de fietsen!", timestamp = Instant.now().minusSeconds(600).toString()),
            ChatMessageDto(30, "demo@demo.example", "demo@demo.example", "Sanne de Vries",
                text = "Is goed, ik wacht bij de uitgang.", timestamp = Instant.now().minusSeconds(660).toString()),
        ) else listOf(
            ChatMessageDto(23, "demo@demo.example", "demo@demo.example", "Sanne de Vries",
                text = "Wie gaat er mee naar de kantine?", timestamp = Instant.now().minusSeconds(300).toString()),
            ChatMessageDto(22, "yara@demo.example", "yara@demo.example", "Yara Jansen",
                text = "Ik! Tot zo.", timestamp = Instant.now().minusSeconds(240).toString()),
            ChatMessageDto(21, "mo@demo.example", "mo@demo.example", "Mo El Amrani",
                text = "Neem je mijn brood mee?", timestamp = Instant.now().minusSeconds(180).toString()),
        )

    /** Canned roster state for the demo account. */
    fun roster() = RosterStateDto(
        email = "demo@demo.example",
        domain = "demoschool.example",
        tenantConfigured = true,
        rosterPlatform = "zermelo",
        schoolName = "Demoschool",
        zermeloLinked = true,
        zermeloIcalUrl = "https://demoschool.example/api/v3/ical?user=demo",
    )

    /**
     * Every lesson gets the teacher "Docent" and all flags false, so no lesson is ever marked
     * cancelled, changed or moved.
     */
    private fun lesson(hour: Int, subject: String, room: String, start: String, end: String) = LessonDto(
        hour = hour, subject = subject, leraar = "Docent", lokaal = room,
        startTijd = start, eindTijd = end,
        cancelled = false, changed = false, moved = false,
    )
}
