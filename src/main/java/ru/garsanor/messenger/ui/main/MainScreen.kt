package ru.garsanor.messenger.ui.main

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.unifiedpush.android.connector.UnifiedPush
import ru.garsanor.messenger.data.AudioPlaybackUiState
import ru.garsanor.messenger.data.ChatAttachment
import ru.garsanor.messenger.data.ChatContact
import ru.garsanor.messenger.data.ChatMessage
import ru.garsanor.messenger.data.ChatReaction
import ru.garsanor.messenger.data.ChatReplyTarget
import ru.garsanor.messenger.data.ChatRoom
import ru.garsanor.messenger.data.DeviceKeyHealth
import ru.garsanor.messenger.data.DeviceVerificationPhase
import ru.garsanor.messenger.data.KeyBackupPhase
import ru.garsanor.messenger.notifications.AndroidPushNotifications
import ru.garsanor.messenger.notifications.IncomingCallTarget
import ru.garsanor.messenger.notifications.MessageNotificationTarget
import ru.garsanor.messenger.theme.RyadomColors

/**
 * Root of the app's screens. MainActivity hands in the targets it took from intents; each one is
 * reported consumed once it has been acted on here.
 */
@Composable
internal fun MessengerApp(
    viewModel: MessengerViewModel,
    pendingCall: IncomingCallTarget?,
    onPendingCallConsumed: (String) -> Unit,
    pendingInviteCode: String?,
    onPendingInviteConsumed: () -> Unit,
    pendingNotification: MessageNotificationTarget?,
    onNotificationConsumed: (String) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // The view model waits for the room itself, so the target is handed over once and consumed.
    LaunchedEffect(pendingNotification?.requestId) {
        val target = pendingNotification ?: return@LaunchedEffect
        viewModel.openNotificationTarget(target)
        onNotificationConsumed(target.requestId)
    }
    // MainActivity answers once an account is signed in; with none left after the restore there
    // is nobody to answer for.
    LaunchedEffect(pendingCall?.requestId, state.restoring, state.userId) {
        if (pendingCall != null && !state.restoring && state.userId == null) onPendingCallConsumed(pendingCall.requestId)
    }
    // A push registration the user turned on earlier is renewed for the signed-in account.
    LaunchedEffect(state.userId) {
        val userId = state.userId ?: return@LaunchedEffect
        runCatching { AndroidPushNotifications.refreshRegistration(context, userId) }
    }
    Box(Modifier.fillMaxSize()) {
        when {
            state.restoring -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandWordmark()
                CircularProgressIndicator(color = RyadomColors.green)
            }
            state.userId == null -> SignInScreen(state, viewModel, pendingInviteCode, onPendingInviteConsumed)
            else -> SignedInScreen(state, viewModel)
        }
        Column(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 56.dp)) {
            if (pendingCall?.answer == true || state.answeringIncomingCall) Notice("Подключаем звонок…")
            state.incomingCallError?.let { Notice(it, "Закрыть", DismissErrorAction(viewModel)) }
        }
    }
    state.callSession?.let { session ->
        CallWidgetDialog(
            session = session,
            onHangup = viewModel::closeCall,
            onCancelConnection = viewModel::cancelIncomingCallConnection,
        )
    }
}

/** A short text on a card, with an optional button. */
@Composable
private fun Notice(text: String, action: String? = null, onAction: () -> Unit = {}) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), RoundedCornerShape(16.dp), RyadomColors.field) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f), color = RyadomColors.ink, fontSize = 14.sp)
            if (action != null) TextButton(onAction) { Text(action, color = RyadomColors.green) }
        }
    }
}

/** Back arrow, title and whatever actions the screen adds on the right. */
@Composable
private fun TopBar(title: String, onBack: (() -> Unit)?, subtitle: String = "", actions: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconButton(onBack) { MessengerIcon(MessengerIcons.back, "Назад", tint = RyadomColors.green) }
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(title, color = RyadomColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotEmpty()) Text(subtitle, color = RyadomColors.muted, fontSize = 13.sp, maxLines = 1)
        }
        actions()
    }
}

@Composable
private fun SignInScreen(
    state: MessengerUiState,
    viewModel: MessengerViewModel,
    pendingInviteCode: String?,
    onPendingInviteConsumed: () -> Unit,
) {
    var method by rememberSaveable { mutableStateOf(LoginMethod.Password) }
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var inviteCode by rememberSaveable { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // An invite link opened from outside switches the screen to registration with its code.
    LaunchedEffect(pendingInviteCode) {
        if (pendingInviteCode != null) {
            inviteCode = pendingInviteCode
            method = LoginMethod.Invitation
            onPendingInviteConsumed()
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.padding(top = 24.dp))
        BrandWordmark()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(LoginMethod.Password to "Вход", LoginMethod.Invitation to "По приглашению").forEach { (key, label) ->
                Surface(
                    { method = key },
                    shape = RoundedCornerShape(19.dp),
                    color = if (method == key) RyadomColors.green else RyadomColors.field,
                ) {
                    Text(label, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = if (method == key) Color.White else RyadomColors.green)
                }
            }
        }
        if (method == LoginMethod.Invitation) {
            OutlinedTextField(inviteCode, { inviteCode = it }, Modifier.fillMaxWidth(), label = { Text("Код приглашения") }, singleLine = true)
        }
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton({ passwordVisible = !passwordVisible }) {
                    MessengerIcon(
                        if (passwordVisible) MessengerIcons.visibilityOff else MessengerIcons.visibility,
                        if (passwordVisible) "Скрыть пароль" else "Показать пароль",
                    )
                }
            },
        )
        state.savedSessionRestoreError?.let { Notice(it, "Повторить подключение", viewModel::retrySessionRestore) }
        state.error?.let { Text(it, color = MaterialErrorColor, fontSize = 14.sp) }
        Button(
            { viewModel.signIn(method, login.trim(), password, inviteCode) },
            Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { Text(if (method == LoginMethod.Password) "Войти" else "Зарегистрироваться") }
        if (state.busy) CircularProgressIndicator(color = RyadomColors.green)
    }
}

private val MaterialErrorColor = Color(0xFFB3261E)

@Composable
private fun SignedInScreen(state: MessengerUiState, viewModel: MessengerViewModel) {
    var tab by rememberSaveable { mutableStateOf("chats") }
    var newChat by rememberSaveable { mutableStateOf(false) }
    val room = state.activeRoom
    // A room opened from the new-chat screen replaces it, so closing the room returns to the list.
    LaunchedEffect(room?.id) { if (room != null) newChat = false }
    when {
        room != null -> key(room.id) { ChatScreen(state, viewModel, room) }
        newChat -> NewChatScreen(state, viewModel, channelMode = tab == "channels") { newChat = false }
        else -> Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                if (tab == "profile") ProfileScreen(state, viewModel) else RoomListScreen(state, viewModel, tab == "channels") { newChat = true }
            }
            BrandBottomNavigation(tab, { tab = "chats" }, { tab = "channels" }, { tab = "profile" })
        }
    }
}

@Composable
private fun RoomListScreen(state: MessengerUiState, viewModel: MessengerViewModel, channels: Boolean, onNewChat: () -> Unit) {
    val roomDatesNow = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { refreshRoomDatesNow(roomDatesNow) }
    var filter by rememberSaveable { mutableStateOf("all") }
    var query by rememberSaveable { mutableStateOf("") }
    val rooms = state.rooms.filter { room ->
        room.channel == channels &&
            (channels || filter == "all" || (filter == "direct") == room.direct) &&
            (query.isBlank() || room.title.contains(query.trim(), ignoreCase = true))
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { BrandWordmark() }
            IconButton(onNewChat) {
                MessengerIcon(MessengerIcons.newChat, if (channels) "Новый канал" else "Новый чат", tint = RyadomColors.green)
            }
        }
        BrandSearch(query, { query = it }, Modifier.padding(horizontal = 14.dp))
        if (!channels) BrandChatFilters(filter) { filter = it }
        state.roomListError?.let { Notice(it, "Повторить", RoomListRetrySyncAction(viewModel)) }
        if (state.syncState == SyncServiceState.ERROR || state.syncState == SyncServiceState.OFFLINE) {
            Notice(if (state.reconnectingSync) "Переподключаемся…" else "Нет соединения с сервером", "Повторить", RetrySyncConnectionReference(viewModel))
        }
        if (state.rooms.any { it.roomTypeError }) {
            Notice("Не удалось определить тип некоторых чатов", "Повторить", RoomListRetryRoomTypesAction(viewModel))
        }
        state.error?.let { Notice(it, "Закрыть", RoomListDismissErrorAction(viewModel)) }
        when {
            !state.roomListLoaded -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = RyadomColors.green)
            }
            rooms.isEmpty() -> Text(
                if (channels) "Каналов пока нет" else "Чатов пока нет",
                Modifier.fillMaxWidth().padding(24.dp),
                color = RyadomColors.muted,
            )
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(
                    rooms.size,
                    key = RoomListKeyOf({ room -> room.id }, rooms),
                    contentType = RoomListContentTypeOf(RoomListNullContentType, rooms),
                ) { index -> RoomListRowItem(rooms, viewModel, roomDatesNow)(this, index) }
            }
        }
    }
}

/** One room: avatar, title, date of the last message, its preview and the unread count. */
@Composable
internal fun RoomRow(room: ChatRoom, dateNow: Long, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BrandAvatar(room.title, room.avatar, 52.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(room.title, Modifier.weight(1f), color = RyadomColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(roomDateLabel(room.lastMessageTimestampMillis, dateNow), color = RyadomColors.muted, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val preview = when {
                    room.invited -> "Приглашение"
                    room.call.active -> "Идёт звонок"
                    room.lastMessagePreview.isNotBlank() -> room.lastMessagePreview
                    room.channel -> memberCountLabel(room.memberCount)
                    else -> ""
                }
                Text(preview, Modifier.weight(1f), color = if (room.invited) RyadomColors.green else RyadomColors.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (room.unreadCount > 0) {
                    Box(Modifier.clip(CircleShape).background(RyadomColors.green).padding(horizontal = 7.dp, vertical = 2.dp)) {
                        Text(room.unreadCount.toString(), color = Color.White, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** "14:05" today, "Вчера", else "3 мар."; an unknown date gives "". */
private fun roomDateLabel(millis: Long, now: Long): String {
    if (millis <= 0L) return ""
    val ru = Locale("ru")
    val day = SimpleDateFormat("yyyyMMdd", ru)
    return when (day.format(Date(millis))) {
        day.format(Date(now)) -> SimpleDateFormat("HH:mm", ru).format(Date(millis))
        day.format(Date(now - DateUtils.DAY_IN_MILLIS)) -> "Вчера"
        else -> SimpleDateFormat("d MMM", ru).format(Date(millis))
    }
}

@Composable
private fun NewChatScreen(state: MessengerUiState, viewModel: MessengerViewModel, channelMode: Boolean, onClose: () -> Unit) {
    val query = remember { mutableStateOf("") }
    val hasSearched = remember { mutableStateOf(false) }
    val selectedContacts = remember { mutableStateOf(emptyList<ChatContact>()) }
    // A channel is always created with chosen subscribers; in chats the group mode is a toggle.
    var multiple by remember { mutableStateOf(channelMode) }
    var name by remember { mutableStateOf("") }
    var topic by remember { mutableStateOf("") }
    BackHandler(onBack = onClose)
    DisposableEffect(viewModel) { onDispose { viewModel.clearSearch() } }
    val selected = selectedContacts.value
    // Chosen contacts stay on top while the user searches for more.
    val contacts = if (multiple) selected + state.contacts.filter { c -> selected.none { it.userId == c.userId } } else state.contacts
    Column(Modifier.fillMaxSize().imePadding()) {
        TopBar(if (channelMode) "Новый канал" else if (multiple) "Новая группа" else "Новый чат", onClose)
        Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!channelMode) {
                TextButton({ multiple = !multiple; selectedContacts.value = emptyList() }) {
                    Text(if (multiple) "Личный чат" else "Создать группу", color = RyadomColors.green)
                }
            }
            if (multiple) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(if (channelMode) "Название канала" else "Название группы") }, singleLine = true)
                if (channelMode) OutlinedTextField(topic, { topic = it }, Modifier.fillMaxWidth(), label = { Text("Описание канала") })
                Button(
                    {
                        if (channelMode) viewModel.createChannel(name.trim(), topic.trim(), selected) else viewModel.createGroup(name.trim(), selected)
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !state.busy && name.isNotBlank(),
                ) { Text(if (channelMode) "Создать канал (${selected.size})" else "Создать группу (${selected.size})") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandSearch(query.value, { query.value = it; hasSearched.value = false }, Modifier.weight(1f), "Логин или имя")
                TextButton(NewChatSearchAction(state, viewModel, query, hasSearched), enabled = !state.searching) {
                    Text("Найти", color = RyadomColors.green)
                }
            }
            if (state.searching || state.busy) CircularProgressIndicator(color = RyadomColors.green)
            if (hasSearched.value && !state.searching && state.contacts.isEmpty()) Text("Никого не нашли", color = RyadomColors.muted)
            state.error?.let { Notice(it, "Закрыть", DismissErrorAction(viewModel)) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(
                contacts.size,
                key = NewChatItemsKey({ contact -> (contact as ChatContact).userId }, contacts),
                contentType = NewChatItemsContentType(NewChatItemsNullContentType, contacts),
            ) { index -> NewChatContactItem(contacts, multiple, state, channelMode, viewModel, selectedContacts)(this, index) }
        }
    }
}

/** Starts a user search for the typed query; nothing starts while another search runs. */
internal fun MessengerUiState.newChatSearch(
    viewModel: MessengerViewModel,
    query: MutableState<String>,
    hasSearched: MutableState<Boolean>,
) {
    if (searching) return
    hasSearched.value = true
    viewModel.searchUsers(query.value.trim())
}

@Composable
internal fun ContactRow(contact: ChatContact, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BrandAvatar(contact.displayName, size = 44.dp)
        ContactNames(contact, Modifier.weight(1f))
    }
}

@Composable
internal fun SelectableContactRow(contact: ChatContact, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Checkbox(selected, { onClick() }, enabled = enabled)
        BrandAvatar(contact.displayName, size = 44.dp)
        ContactNames(contact, Modifier.weight(1f))
    }
}

@Composable
private fun ContactNames(contact: ChatContact, modifier: Modifier) {
    Column(modifier) {
        Text(contact.displayName, color = RyadomColors.ink, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(contact.userId, color = RyadomColors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ChatScreen(state: MessengerUiState, viewModel: MessengerViewModel, room: ChatRoom) {
    val roomId = room.id
    val roomTypeKnown = room.roomTypeKnown
    val replyTo = remember { mutableStateOf<ChatReplyTarget?>(null) }
    val editingTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val editDraft = remember { mutableStateOf("") }
    val pendingDelete = remember { mutableStateOf<ChatMessage?>(null) }
    val pendingAttachment = remember { mutableStateOf<ChatAttachment?>(null) }
    val attachmentMenuOpen = remember { mutableStateOf(false) }
    val emojiMenuOpen = remember { mutableStateOf(false) }
    val pendingVoiceRoomId = remember { mutableStateOf<String?>(null) }
    val messageSearchOpen = remember { mutableStateOf(false) }
    val followLatest = remember { mutableStateOf(true) }
    var messageQuery by remember { mutableStateOf("") }
    var moreMenuOpen by remember { mutableStateOf(false) }
    var microphoneDenied by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    BackHandler(onBack = CloseRoomReference(viewModel))
    DisposableEffect(viewModel) { ChatScreenDisposeEffect(viewModel) }
    val attachmentSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val attachment = pendingAttachment.value
        pendingAttachment.value = null
        if (uri != null && attachment != null) viewModel.saveAttachment(attachment, uri)
    }
    val attachmentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.sendAttachments(roomId, uris)
    }
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val target = pendingVoiceRoomId.value
        pendingVoiceRoomId.value = null
        microphoneDenied = !granted
        // The room may have changed while the system dialog was up.
        if (granted && target != null && target == viewModel.state.value.activeRoom?.id) viewModel.startVoiceRecording(target)
    }

    val messages = state.messages.let { all ->
        if (messageSearchOpen.value && messageQuery.isNotBlank()) all.filter { it.body.contains(messageQuery.trim(), ignoreCase = true) } else all
    }.asReversed()
    val shouldLoadOlder = remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    LaunchedEffect(shouldLoadOlder.value, state.timelineReadyRoomId, state.loadingOlderMessages, state.messages.size) {
        if (state.timelineReadyRoomId == roomId) loadOlderIfNeeded(state, viewModel, messageSearchOpen, shouldLoadOlder)
    }
    LaunchedEffect(listState) { followLatestScrollEffect(listState, followLatest) }
    val newest = state.messages.lastOrNull()
    LaunchedEffect(newest?.id) { scrollToNewestMessage(newest, listState, messageSearchOpen, followLatest) }

    val callStartEnabled = roomTypeKnown && room.direct && !room.channel && !room.invited && !state.busy &&
        state.callSession == null && !state.recordingVoice && !state.sendingMessage
    val typingNames = state.typing?.takeIf { it.roomId == roomId }?.userIds.orEmpty().map { it.removePrefix("@").substringBefore(':') }
    val subtitle = when {
        typingNames.isNotEmpty() -> typingNames.joinToString() + " печатает…"
        !room.direct -> memberCountLabel(room.memberCount)
        else -> ""
    }
    Column(Modifier.fillMaxSize().background(RyadomColors.cream).imePadding()) {
        TopBar(room.title, CloseRoomReference(viewModel), subtitle) {
            if (room.direct) {
                val startCall = StartCallAction(viewModel)
                IconButton({ startCall(false) }, enabled = callStartEnabled) { MessengerIcon(MessengerIcons.phone, "Аудиозвонок", tint = RyadomColors.green) }
                IconButton({ startCall(true) }, enabled = callStartEnabled) { MessengerIcon(MessengerIcons.video, "Видеозвонок", tint = RyadomColors.green) }
            }
            Box {
                IconButton({ moreMenuOpen = true }) { MessengerIcon(MessengerIcons.more, "Ещё", tint = RyadomColors.green) }
                DropdownMenu(moreMenuOpen, { moreMenuOpen = false }) {
                    DropdownMenuItem({ Text("Поиск по чату") }, { moreMenuOpen = false; messageSearchOpen.value = true })
                    state.groupCallAccess?.takeIf { it.roomId == roomId && !room.direct && !room.channel }?.let { access ->
                        DropdownMenuItem(
                            { Text(if (access.enabled) "Запретить звонки в группе" else "Разрешить звонки в группе") },
                            { moreMenuOpen = false; viewModel.setGroupCallAccess(!access.enabled) },
                            enabled = !state.groupCallSettingsBusy,
                        )
                    }
                }
            }
        }
        if (messageSearchOpen.value) {
            Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                BrandSearch(messageQuery, { messageQuery = it }, Modifier.weight(1f), "Поиск по сообщениям")
                IconButton({ messageSearchOpen.value = false; messageQuery = "" }) { MessengerIcon(MessengerIcons.close, "Закрыть поиск") }
            }
        }
        if (!roomTypeKnown) {
            if (room.roomTypeError) Notice("Не удалось определить тип чата", "Повторить", RetryRoomTypesReference(viewModel)) else Notice("Определяем тип чата…")
        }
        state.error?.let { Notice(it, "Закрыть", DismissErrorAction(viewModel)) }
        Box(Modifier.weight(1f)) {
            BrandChatWallpaper(!room.direct, Modifier.fillMaxSize())
            LazyColumn(Modifier.fillMaxSize(), listState, reverseLayout = true) {
                items(
                    messages.size,
                    key = { index -> messages[index].id },
                    contentType = ChatItemContentTypeFunction(ChatItemNullContentType, messages),
                ) { index ->
                    ChatMessageItem(
                        messages, state, roomTypeKnown, viewModel, attachmentSaver, replyTo, editingTarget, editDraft,
                        pendingDelete, room.title, pendingAttachment,
                    )(this, index)
                }
                item {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        when {
                            state.loadingOlderMessages -> CircularProgressIndicator(color = RyadomColors.green)
                            state.olderMessagesError != null -> Notice(state.olderMessagesError, "Повторить") { viewModel.loadOlderMessages(roomId) }
                        }
                    }
                }
            }
        }
        state.attachmentStatus?.let { Notice(it) }
        if (microphoneDenied) Notice("Разреши доступ к микрофону, чтобы записать голосовое сообщение.", "Закрыть") { microphoneDenied = false }
        when {
            room.invited -> Notice("Тебя пригласили в этот чат", "Принять приглашение") { viewModel.acceptInvite(room) }
            !room.canPost -> Notice("Писать в этот канал могут только администраторы")
            state.recordingVoice -> Row(
                Modifier.fillMaxWidth().background(RyadomColors.paper).navigationBarsPadding().padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(CancelVoiceRecordingReference(viewModel)) { MessengerIcon(MessengerIcons.delete, "Отменить запись", tint = RyadomColors.muted) }
                Text("Запись… " + durationLabel(state.voiceDurationSeconds * 1000L), Modifier.weight(1f), color = RyadomColors.ink)
                IconButton(viewModel::sendVoiceRecording) { MessengerIcon(MessengerIcons.send, "Отправить голосовое", tint = RyadomColors.green) }
            }
            else -> Composer(
                state, viewModel, room, replyTo, editingTarget, editDraft, attachmentMenuOpen, emojiMenuOpen,
                onPickFiles = { attachmentPicker.launch("*/*") },
                onRecordVoice = RequestVoiceRecordingAction(
                    roomId, microphonePermission, roomTypeKnown, state, attachmentMenuOpen, emojiMenuOpen, pendingVoiceRoomId,
                ),
            )
        }
    }
    pendingDelete.value?.let { message ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = { TextButton({ pendingDelete.value = null; viewModel.deleteMessage(message) }) { Text("Удалить") } },
            dismissButton = { TextButton({ pendingDelete.value = null }) { Text("Отмена") } },
            title = { Text("Удалить сообщение?") },
            text = { Text("Сообщение исчезнет у всех участников чата.") },
        )
    }
    state.videoPreviewPath?.let { path -> VideoPreview(path, viewModel::closeVideoPreview) }
}

@Composable
private fun Composer(
    state: MessengerUiState,
    viewModel: MessengerViewModel,
    room: ChatRoom,
    replyTo: MutableState<ChatReplyTarget?>,
    editingTarget: MutableState<ChatMessage?>,
    editDraft: MutableState<String>,
    attachmentMenuOpen: MutableState<Boolean>,
    emojiMenuOpen: MutableState<Boolean>,
    onPickFiles: () -> Unit,
    onRecordVoice: () -> Unit,
) {
    val editing = editingTarget.value
    val text = if (editing != null) editDraft.value else state.composerDrafts[room.id].orEmpty()
    val onText = ChatScreenUpdateTextAction(room.id, state, viewModel, room.roomTypeKnown, editingTarget, editDraft)
    val canWrite = room.roomTypeKnown && !state.busy
    Column(Modifier.fillMaxWidth().background(RyadomColors.paper).navigationBarsPadding()) {
        val reply = replyTo.value
        if (editing != null || reply != null) {
            Row(Modifier.padding(start = 14.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (editing != null) "Редактирование" else "Ответ: " + reply?.sender.orEmpty(), color = RyadomColors.green, fontSize = 13.sp)
                    Text(editing?.body ?: reply?.body.orEmpty(), color = RyadomColors.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton({ editingTarget.value = null; editDraft.value = ""; replyTo.value = null }) {
                    MessengerIcon(MessengerIcons.close, if (editing != null) "Отменить редактирование" else "Отменить ответ", tint = RyadomColors.muted)
                }
            }
        }
        Row(Modifier.padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton({ attachmentMenuOpen.value = true }, enabled = canWrite && editing == null) {
                    MessengerIcon(MessengerIcons.attachment, "Прикрепить файл", tint = RyadomColors.green)
                }
                DropdownMenu(attachmentMenuOpen.value, { attachmentMenuOpen.value = false }) {
                    DropdownMenuItem({ Text("Файлы (до 10)") }, { attachmentMenuOpen.value = false; onPickFiles() })
                }
            }
            Box {
                IconButton({ emojiMenuOpen.value = true }, enabled = canWrite) { MessengerIcon(MessengerIcons.emoji, "Эмодзи", tint = RyadomColors.green) }
                DropdownMenu(emojiMenuOpen.value, { emojiMenuOpen.value = false }) {
                    Row {
                        QuickEmoji.forEach { emoji ->
                            TextButton({ emojiMenuOpen.value = false; onText(text + emoji) }) { Text(emoji, fontSize = 20.sp) }
                        }
                    }
                }
            }
            OutlinedTextField(
                text,
                onText,
                Modifier.weight(1f),
                enabled = canWrite,
                placeholder = { Text("Сообщение") },
                maxLines = 5,
                shape = RoundedCornerShape(21.dp),
            )
            if (text.isBlank() && editing == null) {
                IconButton(onRecordVoice, enabled = canWrite && !state.sendingMessage) {
                    MessengerIcon(MessengerIcons.microphone, "Записать голосовое", tint = RyadomColors.green)
                }
            } else {
                IconButton(
                    {
                        if (editing != null) {
                            viewModel.editMessage(editing, text.trim())
                            editingTarget.value = null
                            editDraft.value = ""
                        } else {
                            viewModel.sendMessage(room.id, text.trim(), reply)
                            replyTo.value = null
                        }
                    },
                    enabled = canWrite && text.isNotBlank() && !state.sendingMessage,
                ) { MessengerIcon(if (editing != null) MessengerIcons.check else MessengerIcons.send, if (editing != null) "Сохранить" else "Отправить", tint = RyadomColors.green) }
            }
        }
    }
}

private val QuickEmoji = listOf("💚", "👍", "😂", "😮", "😢", "🔥")

/**
 * Text typed in the composer: while a message is edited it goes to the edit draft, otherwise to the
 * room's saved draft, and only for the room it was typed in.
 */
internal fun chatScreenUpdateText(
    currentRoomId: String,
    state: MessengerUiState,
    viewModel: MessengerViewModel,
    roomTypeKnown: Boolean,
    editingTarget: MutableState<ChatMessage?>,
    editDraft: MutableState<String>,
    text: String,
) {
    if (editingTarget.value != null) {
        editDraft.value = text
        return
    }
    if (roomTypeKnown && state.activeRoom?.id == currentRoomId) viewModel.updateComposerDraft(currentRoomId, text)
}

/**
 * Closes the composer menus and asks for the microphone; the permission callback starts recording
 * for the remembered room (the launcher answers at once when access was granted before).
 */
internal fun chatScreenRequestVoiceRecording(
    roomId: String,
    microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    roomTypeKnown: Boolean,
    state: MessengerUiState,
    attachmentMenuOpen: MutableState<Boolean>,
    emojiMenuOpen: MutableState<Boolean>,
    pendingVoiceRoomId: MutableState<String?>,
) {
    if (!roomTypeKnown || state.recordingVoice || state.activeRoom?.id != roomId) return
    attachmentMenuOpen.value = false
    emojiMenuOpen.value = false
    pendingVoiceRoomId.value = roomId
    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
}

@Composable
private fun VideoPreview(path: String, onClose: () -> Unit) {
    Dialog(onClose) {
        val videoViewRef = remember { arrayOfNulls<VideoView>(1) }
        DisposableEffect(path) { VideoPreviewDisposer(videoViewRef) }
        Column(Modifier.background(Color.Black), horizontalAlignment = Alignment.End) {
            TextButton(onClose) { Text("Закрыть", color = Color.White) }
            AndroidView(
                factory = { context -> VideoView(context).also { view -> videoViewRef[0] = view; view.setVideoPath(path); view.start() } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 480.dp),
            )
        }
    }
}

/** A call event of the timeline, with a button to call back in direct rooms. */
@Composable
internal fun CallHistoryCard(message: ChatMessage, groupRoom: Boolean, callStartEnabled: Boolean, onCallAgain: (Boolean) -> Unit) {
    val video = message.call?.video == true
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(16.dp), color = RyadomColors.paper) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MessengerIcon(if (video) MessengerIcons.video else MessengerIcons.phone, null, tint = RyadomColors.green)
                Column {
                    Text(
                        message.body.ifBlank { if (groupRoom) "Групповой звонок" else if (video) "Видеозвонок" else "Аудиозвонок" },
                        color = RyadomColors.ink,
                        fontSize = 14.sp,
                    )
                    Text(timeLabel(message.timestampMillis), color = RyadomColors.muted, fontSize = 12.sp)
                }
                if (!groupRoom) TextButton({ onCallAgain(video) }, enabled = callStartEnabled) { Text("Перезвонить", color = RyadomColors.green) }
            }
        }
    }
}

private fun timeLabel(millis: Long): String = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(millis))

private fun durationLabel(millis: Long): String = "%d:%02d".format(millis / 60_000L, millis / 1_000L % 60L)

/** One message of the timeline with its attachment, reply context, reactions and actions menu. */
@Composable
internal fun MessageBubble(
    id: String,
    body: String,
    sender: String,
    mine: Boolean,
    timestampMillis: Long,
    sent: Boolean,
    sendFailed: Boolean,
    canRetrySend: Boolean,
    readByOtherCount: Int,
    edited: Boolean,
    canEdit: Boolean,
    reactions: List<ChatReaction>,
    replyContext: ChatReplyTarget?,
    eventId: String?,
    canReply: Boolean,
    attachment: ChatAttachment?,
    audioPlayback: AudioPlaybackUiState,
    imagePreview: Bitmap?,
    imagePreviewLoading: Boolean,
    videoPreviewLoading: Boolean,
    videoPreviewBusy: Boolean,
    onSaveAttachment: (ChatAttachment) -> Unit,
    onPlayAudio: (String, ChatAttachment) -> Unit,
    onLoadImagePreview: (String, ChatAttachment) -> Unit,
    onLoadVideoPreview: (String, ChatAttachment) -> Unit,
    onToggleReaction: (String) -> Unit,
    onReply: (String) -> Unit,
    onEdit: () -> Unit,
    onRetrySend: () -> Unit,
    onAbortSend: () -> Unit,
    onDelete: () -> Unit,
    showAvatar: Boolean,
    showSenderName: Boolean,
    showReadReceipt: Boolean,
    roomTitle: String,
    roomAvatar: Bitmap?,
    decryptionIssue: Boolean,
    onPauseAudio: (String) -> Unit,
    onSeekAudio: (String, Long) -> Unit,
    onCycleAudioRate: (String) -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (showAvatar && !mine) BrandAvatar(sender, size = 32.dp, modifier = Modifier.padding(end = 6.dp))
        if (mine) MessageMenuButton(menuOpen, { menuOpen = it }) {
            MessageMenu(attachment, eventId, mine, canReply, canEdit, sendFailed, onToggleReaction, onReply, onEdit, onDelete, onSaveAttachment) { menuOpen = false }
        }
        Surface(
            Modifier.widthIn(max = 290.dp),
            shape = RoundedCornerShape(18.dp),
            color = if (mine) RyadomColors.greenAvatar else RyadomColors.paper,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (showSenderName) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        BrandAvatar(roomTitle, roomAvatar, 20.dp)
                        Text(sender, color = RyadomColors.green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                } else if (showAvatar && !mine) {
                    Text(sender, color = RyadomColors.green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                replyContext?.let { reply ->
                    Column(Modifier.clip(RoundedCornerShape(10.dp)).background(RyadomColors.field).padding(6.dp)) {
                        Text(reply.sender.removePrefix("@").substringBefore(':'), color = RyadomColors.green, fontSize = 12.sp)
                        Text(reply.body, color = RyadomColors.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                if (decryptionIssue) Text("Не удалось расшифровать сообщение", color = RyadomColors.muted, fontSize = 14.sp)
                attachment?.let {
                    AttachmentContent(
                        id, it, audioPlayback, imagePreview, imagePreviewLoading, videoPreviewLoading, videoPreviewBusy,
                        onSaveAttachment, onPlayAudio, onPauseAudio, onSeekAudio, onCycleAudioRate, onLoadImagePreview, onLoadVideoPreview,
                    )
                }
                if (body.isNotBlank() && body != attachment?.fileName) Text(body, color = RyadomColors.ink, fontSize = 16.sp)
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    val status = when {
                        !mine -> ""
                        sendFailed -> "не отправлено"
                        !sent -> "отправляется"
                        showReadReceipt && readByOtherCount > 0 -> "прочитано"
                        else -> "отправлено"
                    }
                    Text(listOf(if (edited) "изменено" else "", timeLabel(timestampMillis), status).filter(String::isNotEmpty).joinToString(" · "), color = RyadomColors.muted, fontSize = 11.sp)
                }
                if (sendFailed) {
                    Row {
                        if (canRetrySend) TextButton(onRetrySend) { Text("Повторить", color = RyadomColors.green) }
                        TextButton(onAbortSend) { Text("Отменить отправку", color = RyadomColors.muted) }
                    }
                }
                if (reactions.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        reactions.forEach { reaction ->
                            Surface({ onToggleReaction(reaction.key) }, shape = RoundedCornerShape(12.dp), color = if (reaction.reactedByMe) RyadomColors.lime else RyadomColors.field) {
                                Row(Modifier.padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                    BrandReactionSymbol(reaction.key)
                                    Text(" ${reaction.count}", color = RyadomColors.green, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!mine) MessageMenuButton(menuOpen, { menuOpen = it }) {
            MessageMenu(attachment, eventId, mine, canReply, canEdit, sendFailed, onToggleReaction, onReply, onEdit, onDelete, onSaveAttachment) { menuOpen = false }
        }
    }
}

@Composable
private fun MessageMenuButton(open: Boolean, onOpen: (Boolean) -> Unit, menu: @Composable () -> Unit) {
    Box {
        IconButton({ onOpen(true) }, Modifier.size(32.dp)) { MessengerIcon(MessengerIcons.messageMore, "Действия с сообщением", tint = RyadomColors.muted) }
        DropdownMenu(open, { onOpen(false) }) { menu() }
    }
}

@Composable
private fun MessageMenu(
    attachment: ChatAttachment?,
    eventId: String?,
    mine: Boolean,
    canReply: Boolean,
    canEdit: Boolean,
    sendFailed: Boolean,
    onToggleReaction: (String) -> Unit,
    onReply: (String) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSaveAttachment: (ChatAttachment) -> Unit,
    close: () -> Unit,
) {
    if (eventId != null) {
        Row {
            QuickEmoji.forEach { emoji ->
                TextButton({ close(); onToggleReaction(emoji) }) { Text(emoji, fontSize = 18.sp) }
            }
        }
    }
    if (canReply && eventId != null) {
        DropdownMenuItem({ Text("Ответить") }, { close(); onReply(eventId) }, leadingIcon = { MessengerIcon(MessengerIcons.reply, null) })
    }
    if (canEdit) DropdownMenuItem({ Text("Изменить") }, { close(); onEdit() }, leadingIcon = { MessengerIcon(MessengerIcons.edit, null) })
    if (attachment != null) DropdownMenuItem({ Text("Сохранить файл") }, { close(); onSaveAttachment(attachment) }, leadingIcon = { MessengerIcon(MessengerIcons.file, null) })
    if (mine && !sendFailed && eventId != null) {
        DropdownMenuItem({ Text("Удалить") }, { close(); onDelete() }, leadingIcon = { MessengerIcon(MessengerIcons.delete, null) })
    }
}

@Composable
private fun AttachmentContent(
    messageId: String,
    attachment: ChatAttachment,
    playback: AudioPlaybackUiState,
    imagePreview: Bitmap?,
    imagePreviewLoading: Boolean,
    videoPreviewLoading: Boolean,
    videoPreviewBusy: Boolean,
    onSave: (ChatAttachment) -> Unit,
    onPlay: (String, ChatAttachment) -> Unit,
    onPause: (String) -> Unit,
    onSeek: (String, Long) -> Unit,
    onCycleRate: (String) -> Unit,
    onLoadImagePreview: (String, ChatAttachment) -> Unit,
    onLoadVideoPreview: (String, ChatAttachment) -> Unit,
) {
    val mime = attachment.mimeType.lowercase()
    when {
        attachment.voice || attachment.kind == "audio" || mime.startsWith("audio/") -> {
            val current = playback.messageId == messageId
            val playing = current && playback.isPlaying
            val duration = if (current && playback.durationMillis > 0L) playback.durationMillis else attachment.durationMillis ?: 0L
            var dragged by remember { mutableStateOf<Float?>(null) }
            val position = dragged ?: (if (current) playback.seekTargetMillis ?: playback.positionMillis else 0L).toFloat()
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ if (playing) onPause(messageId) else onPlay(messageId, attachment) }, enabled = !(current && playback.isPreparing)) {
                    MessengerIcon(if (playing) MessengerIcons.pause else MessengerIcons.play, if (playing) "Пауза" else "Слушать", tint = RyadomColors.green)
                }
                Slider(
                    position.coerceIn(0f, duration.coerceAtLeast(1L).toFloat()),
                    { dragged = it },
                    Modifier.weight(1f),
                    enabled = current && duration > 0L,
                    valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                    onValueChangeFinished = { dragged?.let { onSeek(messageId, it.toLong()) }; dragged = null },
                )
                TextButton({ onCycleRate(messageId) }, enabled = current) {
                    val rate = playback.playbackRate
                    Text((if (rate % 1f == 0f) rate.toInt().toString() else rate.toString()) + "×", color = RyadomColors.green)
                }
            }
            Text(
                (if (attachment.voice) "Голосовое · " else attachment.fileName + " · ") + durationLabel(position.toLong()) + " / " + durationLabel(duration),
                color = RyadomColors.muted,
                fontSize = 12.sp,
            )
            if (current) playback.error?.let { Text(it, color = MaterialErrorColor, fontSize = 12.sp) }
        }
        mime.startsWith("image/") -> {
            LaunchedEffect(messageId) { if (imagePreview == null && !imagePreviewLoading) onLoadImagePreview(messageId, attachment) }
            if (imagePreview != null) {
                Image(imagePreview.asImageBitmap(), attachment.fileName, Modifier.widthIn(max = 260.dp).heightIn(max = 260.dp).clip(RoundedCornerShape(12.dp)))
            } else if (imagePreviewLoading) {
                CircularProgressIndicator(color = RyadomColors.green)
            } else {
                TextButton({ onLoadImagePreview(messageId, attachment) }) { Text("Показать изображение", color = RyadomColors.green) }
            }
        }
        attachment.kind == "video" || mime.startsWith("video/") -> Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ onLoadVideoPreview(messageId, attachment) }, enabled = !videoPreviewBusy) {
                MessengerIcon(MessengerIcons.play, "Смотреть видео", tint = RyadomColors.green)
            }
            if (videoPreviewLoading) CircularProgressIndicator(Modifier.size(20.dp), color = RyadomColors.green)
            Text(attachment.fileName, color = RyadomColors.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MessengerIcon(MessengerIcons.file, null, tint = RyadomColors.green)
            Column {
                Text(attachment.fileName, color = RyadomColors.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                formatAttachmentSize(attachment.sizeBytes)?.let { Text(it, color = RyadomColors.muted, fontSize = 12.sp) }
            }
        }
    }
    TextButton({ onSave(attachment) }) { Text("Сохранить", color = RyadomColors.green, fontSize = 13.sp) }
}

@Composable
private fun ProfileScreen(state: MessengerUiState, viewModel: MessengerViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember(state.profileName) { mutableStateOf(state.profileName) }
    var avatar by remember { mutableStateOf<Uri?>(null) }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) avatar = uri }
    val pushStatus = remember { mutableStateOf(AndroidPushNotifications.status(context)) }
    var pushNote by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        if (!state.profileLoaded && !state.profileLoading) viewModel.loadProfile()
        viewModel.refreshKeyBackup()
    }
    // The push service answers on its own thread, so the saved status is read again while shown.
    LaunchedEffect(Unit) {
        while (true) {
            pushStatus.value = AndroidPushNotifications.status(context)
            pushNote = AndroidPushNotifications.note(context)
            delay(1_000L)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Профиль", color = RyadomColors.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            BrandAvatar(state.profileName.ifBlank { state.userId.orEmpty() }, state.profileAvatar, 72.dp)
            Column {
                Text(state.userId.orEmpty(), color = RyadomColors.muted, fontSize = 14.sp)
                TextButton({ avatarPicker.launch("image/*") }) { Text(if (avatar == null) "Сменить фото" else "Фото выбрано", color = RyadomColors.green) }
            }
        }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true, enabled = state.profileLoaded)
        Button(
            { viewModel.saveProfile(name.trim(), avatar); avatar = null },
            Modifier.fillMaxWidth(),
            enabled = state.profileLoaded && !state.profileSaving && (name.trim() != state.profileName || avatar != null),
        ) { Text(if (state.profileSaving) "Сохраняем…" else "Сохранить профиль") }
        state.error?.let { Notice(it, "Закрыть", ProfileDismissErrorAction(viewModel)) }

        Section("Подключение")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(syncLabel(state), Modifier.weight(1f), color = RyadomColors.ink)
            TextButton(ProfileRetrySyncAction(viewModel), enabled = !state.reconnectingSync) { Text("Переподключить", color = RyadomColors.green) }
        }
        Section("Ключи устройства")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(deviceKeyLabel(state.deviceKeyHealth), Modifier.weight(1f), color = RyadomColors.ink)
            TextButton(ProfileCheckDeviceKeysAction(viewModel), enabled = !state.checkingDeviceKeys) { Text("Проверить ключи", color = RyadomColors.green) }
        }
        Section("Уведомления")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when (pushStatus.value) {
                    "enabled" -> "Уведомления включены"
                    "waiting" -> "Подключаем уведомления…"
                    "error" -> "Уведомления не подключены"
                    else -> "Уведомления выключены"
                },
                Modifier.weight(1f),
                color = RyadomColors.ink,
            )
            Switch(
                pushStatus.value != "off",
                { on ->
                    val userId = state.userId
                    scope.launch {
                        try {
                            if (on && userId != null) enablePushNotifications(context, userId, pushStatus) else unregisterPushNotifications(context, pushStatus)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Throwable) {
                            AndroidPushNotifications.setStatus(context, "error", error.message.orEmpty())
                            pushStatus.value = "error"
                        }
                    }
                },
            )
        }
        if (pushNote.isNotBlank()) Text(pushNote, color = RyadomColors.muted, fontSize = 13.sp)
        Section("Подтверждение устройства")
        DeviceVerificationSection(state, viewModel)
        Section("Резервная копия ключей")
        KeyBackupSection(state, viewModel)
        HorizontalDivider(color = RyadomColors.line)
        TextButton(viewModel::signOut, enabled = !state.busy) { Text("Выйти из профиля", color = MaterialErrorColor) }
        Spacer(Modifier.padding(bottom = 16.dp))
    }
}

@Composable
private fun Section(title: String) {
    HorizontalDivider(color = RyadomColors.line)
    Text(title, color = RyadomColors.green, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

private fun syncLabel(state: MessengerUiState): String = when {
    state.reconnectingSync -> "Переподключаемся…"
    state.syncState == SyncServiceState.RUNNING -> "Синхронизация идёт"
    state.syncState == SyncServiceState.OFFLINE -> "Нет сети"
    state.syncState == SyncServiceState.ERROR -> "Ошибка синхронизации"
    state.syncState == null -> "Подключаемся…"
    else -> "Синхронизация остановлена"
}

private fun deviceKeyLabel(health: DeviceKeyHealth): String = when (health) {
    DeviceKeyHealth.UNKNOWN -> "Ключи не проверены"
    DeviceKeyHealth.MATCH -> "Ключи этого устройства в порядке"
    DeviceKeyHealth.MISMATCH -> "Ключи на сервере не совпадают с ключами устройства"
    DeviceKeyHealth.NOT_PUBLISHED -> "Ключи устройства не опубликованы"
    DeviceKeyHealth.NOT_READY -> "Шифрование ещё готовится"
    DeviceKeyHealth.UNAVAILABLE -> "Проверка ключей недоступна"
}

/**
 * Turns push on: picks the installed distributor, marks the registration as requested and registers
 * this account's instance; the push service finishes it when the endpoint arrives.
 */
private suspend fun enablePushNotifications(context: Context, userId: String, pushStatus: MutableState<String>) {
    val distributor = UnifiedPush.getSavedDistributor(context) ?: UnifiedPush.getDistributors(context).firstOrNull()
        ?: error("Установи приложение-распространитель уведомлений, например ntfy, и повтори.")
    UnifiedPush.saveDistributor(context, distributor)
    val key = AndroidPushNotifications.registrationPublicKey(context, userId)
    AndroidPushNotifications.requestRegistration(context, userId)
    pushStatus.value = "waiting"
    UnifiedPush.register(context, AndroidPushNotifications.instanceForAccount(userId), "РЯДОМ — новые сообщения", key)
}

@Composable
private fun DeviceVerificationSection(state: MessengerUiState, viewModel: MessengerViewModel) {
    val verification = state.deviceVerification
    if (verification.note.isNotBlank()) Text(verification.note, color = RyadomColors.muted, fontSize = 14.sp)
    when (verification.phase) {
        DeviceVerificationPhase.REQUESTING, DeviceVerificationPhase.WAITING -> {
            Text("Подтверди запрос на другом своём устройстве", color = RyadomColors.ink)
            TextButton(DeviceVerificationCancelAction(viewModel)) { Text("Отменить", color = RyadomColors.muted) }
        }
        DeviceVerificationPhase.INCOMING -> {
            Text("Запрос подтверждения от ${verification.device.ifBlank { verification.sender }}", color = RyadomColors.ink)
            Row {
                Button(DeviceVerificationAcceptAction(viewModel)) { Text("Принять") }
                TextButton(DeviceVerificationDeclineAction(viewModel)) { Text("Отклонить", color = RyadomColors.muted) }
            }
        }
        DeviceVerificationPhase.COMPARE -> {
            Text("Сравни эмодзи на обоих устройствах", color = RyadomColors.ink)
            Text(verification.symbols.joinToString("  "), color = RyadomColors.ink, fontSize = 28.sp)
            Row {
                Button(DeviceVerificationApproveAction(viewModel)) { Text("Совпадают") }
                TextButton(DeviceVerificationMismatchAction(viewModel)) { Text("Не совпадают", color = RyadomColors.muted) }
            }
        }
        DeviceVerificationPhase.ERROR -> {
            Text("Подтверждение не удалось", color = MaterialErrorColor)
            Row {
                Button(DeviceVerificationRequestAction(viewModel)) { Text("Подтвердить устройство") }
                TextButton(DeviceVerificationDismissErrorAction(viewModel)) { Text("Закрыть", color = RyadomColors.muted) }
            }
        }
        else -> {
            if (verification.phase == DeviceVerificationPhase.DONE) Text("Устройство подтверждено", color = RyadomColors.green)
            Button(DeviceVerificationRequestAction(viewModel)) { Text("Подтвердить устройство") }
        }
    }
}

@Composable
private fun KeyBackupSection(state: MessengerUiState, viewModel: MessengerViewModel) {
    val backup = state.keyBackup
    var recoveryKey by rememberSaveable { mutableStateOf("") }
    Text(
        when (backup.backupExists) {
            true -> "Резервная копия есть на сервере"
            false -> "Резервной копии нет"
            null -> "Проверяем резервную копию…"
        },
        color = RyadomColors.ink,
    )
    if (backup.progress.isNotBlank()) Text(backup.progress, color = RyadomColors.muted, fontSize = 13.sp)
    if (backup.note.isNotBlank()) Text(backup.note, color = RyadomColors.muted, fontSize = 13.sp)
    backup.error?.let { Notice(it, "Закрыть", DismissKeyBackupErrorAction(viewModel)) }
    when (backup.phase) {
        KeyBackupPhase.LOADING, KeyBackupPhase.CREATING, KeyBackupPhase.RESTORING -> CircularProgressIndicator(color = RyadomColors.green)
        KeyBackupPhase.KEY_READY -> {
            Text("Ключ восстановления", color = RyadomColors.ink)
            backup.generatedRecoveryKey?.let { key ->
                SelectionContainer { Text(key, color = RyadomColors.green, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
            }
            Button(ConfirmRecoveryKeySavedAction(viewModel)) { Text("Я сохранил ключ") }
        }
        else -> {
            Row {
                TextButton(RefreshKeyBackupAction(viewModel)) { Text("Обновить", color = RyadomColors.green) }
                if (backup.backupExists == false) Button(CreateKeyBackupAction(viewModel)) { Text("Создать копию") }
            }
            if (backup.backupExists == true) {
                OutlinedTextField(recoveryKey, { recoveryKey = it }, Modifier.fillMaxWidth(), label = { Text("Ключ восстановления") }, singleLine = true)
                Button({ viewModel.restoreKeyBackup(recoveryKey.trim()) }, enabled = recoveryKey.isNotBlank()) { Text("Восстановить ключи") }
            }
        }
    }
}
