package info.velvara.app.ui.chat

import info.velvara.app.data.api.dto.ChatMessageDto

/** Eén getoonde bel in de conversatie (server-echo, lokale/pending of falende). */
data class ChatBubble(
    val dto: ChatMessageDto,
    val mine: Boolean,
    val pending: Boolean = false,
    val failed: Boolean = false,
)
