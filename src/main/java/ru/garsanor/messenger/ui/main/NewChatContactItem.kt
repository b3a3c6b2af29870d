package ru.garsanor.messenger.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ru.garsanor.messenger.data.ChatContact

/**
 * Builds one row of the new-chat contact list. The row shows a multi-select toggle when `multiple`
 * is set, and a single-tap row otherwise.
 */
class NewChatContactItem(
    private val items: List<ChatContact>,
    private val multiple: Boolean,
    private val state: MessengerUiState,
    private val channelMode: Boolean,
    private val viewModel: MessengerViewModel,
    private val selectedContacts: MutableState<List<ChatContact>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Scope is compared only when the caller's `changed` bits leave it undetermined. 4 marks
        // it changed and 2 marks it the same.
        if ((changed and 6) == 0) {
            dirty =
                dirty or if (composer.changed(scope)) 4 else 2
        }
        // The same check for index, with 32 for changed and 16 for the same.
        if ((changed and 48) == 0) {
            dirty =
                dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs again only when the dirty bits do not mark the inputs as unchanged.
        // Otherwise the earlier row is kept by skipping the group.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Index must lie within `items`.
            val contact = items[index]
            composer.startReplaceGroup(1591985592)
            sourceInformation(composer, "CN(contact):MainScreen.kt#u5fzzb")
            // Each branch opens its own replace group, so flipping `multiple` does not reuse the
            // other branch's remembered click handler.
            if (multiple) {
                composer.startReplaceGroup(1591996007)
                sourceInformation(composer, "1282@61648L149,1282@61525L272")
                // Selection is matched by `userId`, not by object equality.
                val selected = selectedContacts.value.any { it.userId == contact.userId }
                // Канал (multiple + channelMode): не даём выбрать больше 49
                // контактов. В обычной группе (channelMode=false) лимита нет.
                val canToggle = !state.busy &&
                    (selected || !channelMode || selectedContacts.value.size < 49)
                sourceInformationMarkerStart(composer, 1298287292, "CC(remember):MainScreen.kt#9igjgp")
                val selectedChanged = composer.changed(selected)
                val contactChanged = composer.changedInstance(contact)
                var remembered = composer.rememberedValue()
                // The toggle captures the current `selected` flag, so it is rebuilt when that flag
                // flips. Otherwise a click would act on a stale value.
                if (selectedChanged or contactChanged || remembered === Composer.Empty) {
                    val toggle = ToggleContactSelection(selected, contact, selectedContacts)
                    composer.updateRememberedValue(toggle)
                    remembered = toggle
                }
                // The remembered slot is untyped. It only ever holds a handler stored here.
                val onClick = remembered as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                SelectableContactRow(contact, selected, canToggle, onClick, composer, ChatContact.`$stable`)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1298292515)
                sourceInformation(composer, "1285@61866L38,1285@61813L92")
                val enabled = !state.busy
                sourceInformationMarkerStart(composer, 1298294157, "CC(remember):MainScreen.kt#9igjgp")
                val viewModelChanged = composer.changedInstance(viewModel)
                val contactChanged = composer.changedInstance(contact)
                var remembered = composer.rememberedValue()
                // The click handler is reused until `viewModel` or `contact` is a different
                // instance.
                if (viewModelChanged or contactChanged || remembered === Composer.Empty) {
                    val click = ContactClick(viewModel, contact)
                    composer.updateRememberedValue(click)
                    remembered = click
                }
                val onClick = remembered as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                ContactRow(contact, enabled, onClick, composer, ChatContact.`$stable`)
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
