/*
 * Gathers the app's icon drawable resource IDs under short names, so callers can pass them as
 * MessengerIcon's asset argument.
 */
package ru.garsanor.messenger.ui.main

import ru.garsanor.messenger.R

/**
 * Each property is only an Int resource ID; nothing is loaded until painterResource resolves it
 * during composition.
 */
object MessengerIcons {
    val chats = R.drawable.ic_ryadom_chats
    val channels = R.drawable.ic_ryadom_channels
    val profile = R.drawable.ic_ryadom_profile
    val emoji = R.drawable.ic_ryadom_emoji
    val file = R.drawable.ic_ryadom_file
    val back = R.drawable.ic_ryadom_back
    val search = R.drawable.ic_ryadom_search
    val visibility = R.drawable.ic_ryadom_visibility
    val visibilityOff = R.drawable.ic_ryadom_visibility_off
    val close = R.drawable.ic_ryadom_close
    val phone = R.drawable.ic_ryadom_phone
    val video = R.drawable.ic_ryadom_video
    val attachment = R.drawable.ic_ryadom_attachment
    val microphone = R.drawable.ic_ryadom_microphone
    val stop = R.drawable.ic_ryadom_stop
    val play = R.drawable.ic_ryadom_play
    val pause = R.drawable.ic_ryadom_pause
    val send = R.drawable.ic_ryadom_send
    val check = R.drawable.ic_ryadom_check
    val more = R.drawable.ic_ryadom_more
    val messageMore = R.drawable.ic_ryadom_message_more
    val newChat = R.drawable.ic_ryadom_new_chat
    val reply = R.drawable.ic_ryadom_reply
    val edit = R.drawable.ic_ryadom_edit
    /**
     * A new entry needs a matching drawable resource, or R.drawable has no such field and the
     * build fails.
     */
    val delete = R.drawable.ic_ryadom_delete
}
