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
        // Every timestamp is computed per call from Instant.now(), so lastSeen always reads as
        // just now. The crew summary's id matches crewId, and its count of 4 equals the number of
        // entries in members().
        return UserDto(
            email = "demo@demo.example",
            displayName = "Sanne de Vries",
            klas = "4V2",
            crewId = "4v2-demo",
            isAdmin = true,
            hasCertificate = true,
            endTime = "15:59",
            travelMode = "fiets",
            description = "Demo-account om de app te bekijken.",
            rosterConnected = true,
            notificationsEnabled = true,
            notificationsMuted = false,
            features = mapOf("roster" to true, "gaps" to true, "crew" to true),
            reminderMinutes = 15,
            liveEnabled = true,
            lastSeen = Instant.now().toString(),
            week = week,
            isDemo = true,
            crews = listOf(CrewSummaryDto("4v2-demo", "4V2", true, 4)),
            schoolName = "Demoschool",
            schoolHost = "demoschool.example",
        )
    }

    /**
     * The first entry is the demo user itself, with the same email, name and endTime as user(), so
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
        DmContactDto("mo@demo.example", "Mo El Amrani", lastMessageId = 12, lastMessage = "Tot straks bij de fietsen!",
            lastMessageAt = Instant.now().minusSeconds(600).toString()),
        DmContactDto("yara@demo.example", "Yara Jansen", lastMessageId = 18, lastMessage = "Heb je het huiswerk van biologie?",
            lastMessageAt = Instant.now().minusSeconds(3600).toString()),
    )

    fun statement() = StatementDto(
        id = "demo-statement",
        text = "Een octopus heeft drie harten.",
        topic = "Mediawijsheid",
        isTrue = true,
        explanation = "Klopt: twee harten pompen bloed naar de kieuwen en één naar de rest van het lichaam.",
    )

    /**
     * The partner fields repeat Mo's friend entry, including the teachers text and 15 morning
     * minutes. Yara's text follows from her times: 15:59 versus 16:20 is 21 minutes. The ISO times
     * are 600 s and 780 s (13 minutes) before the call.
     */
    fun bike() = BikeStatusResponse(
        canBike = true,
        friends = listOf(
            BikeFriendDto("Mo El Amrani", "mo@demo.example", true, true, true,
                week = "08:30", day = "08:30", week2 = "15:59", day2 = "15:59",
                teachers = "Heen en terug dezelfde tijden. Fietst Mo mee?",
                morningMinutes = 15, eveningMinutes = 25,
                morning2 = "08:10", morning = "08:00",
                morning2Iso = Instant.now().minusSeconds(600).toString(),
                morningIso = Instant.now().minusSeconds(780).toString()),
            BikeFriendDto("Yara Jansen", "yara@demo.example", false,
                week2 = "15:59", day2 = "16:20", teachers = "Terug verschillen jullie 21 minuten."),
        ),
        partnerName = "Mo El Amrani",
        partnerEmail = "mo@demo.example",
        partnerCanBike = true,
        partnerTeachers = "Heen en terug dezelfde tijden. Fietst Mo mee?",
        partnerMorningMinutes = 15,
        partnerEveningMax = "08:10",
        partnerEvening = "08:30",
        statusWeek = Instant.now().minusSeconds(600).toString(),
        morning = BikeMorningDto(
            period = "vandaag",
            me = "08:30",
            partner = "08:10",
            diffMin = 15,
            totalFriends = 5,
            withYou = listOf("Mo"),
            friends = listOf(BikeMorningFriendDto("Mo", "mo@demo.example", "08:30", "08:00", true,
                Instant.now().minusSeconds(780).toString())),
        ),
    )

    /** The direct chat with Mo when [peer] is Mo, otherwise the group chat. */
    fun chatMessages(peer: String? = null): List<ChatMessageDto> =
        if (peer == "mo@demo.example") listOf(
            ChatMessageDto(31, "mo@demo.example", "mo@demo.example", "Mo El Amrani",
                text = "Tot straks bij de fietsen!", createdAt = Instant.now().minusSeconds(600).toString()),
            ChatMessageDto(30, "demo@demo.example", "demo@demo.example", "Sanne de Vries",
                text = "Is goed, ik wacht bij de uitgang.", createdAt = Instant.now().minusSeconds(660).toString()),
        ) else listOf(
            ChatMessageDto(23, "demo@demo.example", "demo@demo.example", "Sanne de Vries",
                text = "Wie gaat er mee naar de kantine?", createdAt = Instant.now().minusSeconds(300).toString()),
            ChatMessageDto(22, "yara@demo.example", "yara@demo.example", "Yara Jansen",
                text = "Ik! Tot zo.", createdAt = Instant.now().minusSeconds(240).toString()),
            ChatMessageDto(21, "mo@demo.example", "mo@demo.example", "Mo El Amrani",
                text = "Neem je mijn brood mee?", createdAt = Instant.now().minusSeconds(180).toString()),
        )

    /** Canned roster state for the demo account. */
    fun roster() = RosterStateDto(
        email = "demo@demo.example",
        school = "demoschool.example",
        signedIn = true,
        provider = "zermelo",
        providerName = "Demoschool",
        connected = true,
        icalUrl = "https://demoschool.example/api/v3/ical?user=demo",
    )

    /**
     * Every lesson gets the teacher "Docent" and all flags false, so no lesson is ever marked
     * affected or as having a test or assignment.
     */
    private fun lesson(hour: Int, subject: String, room: String, start: String, end: String) = LessonDto(
        hour = hour, title = subject, teacher = "Docent", room = room,
        start = start, end = end,
        affected = false, hasTest = false, hasAssignment = false,
    )
}
