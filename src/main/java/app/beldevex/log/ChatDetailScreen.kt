package app.beldevex.log

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.beldevex.alt.AltSpec
import app.beldevex.data.Agent
import app.beldevex.data.Assistant
import app.beldevex.data.Card
import app.beldevex.data.Cards
import app.beldevex.data.Hud
import app.beldevex.data.Memo
import app.beldevex.data.Pager
import app.beldevex.data.Recording
import app.beldevex.data.Speak
import app.beldevex.data.Store
import app.beldevex.data.Tts
import app.beldevex.data.WordCard
import app.beldevex.ui.BarIcon
import app.beldevex.ui.MeAvatar
import app.beldevex.ui.PageBar
import app.beldevex.ui.Palette
import app.beldevex.ui.RichText
import app.beldevex.ui.VoiceGlyph
import app.beldevex.ui.VoicePlayer
import app.beldevex.ui.WxIcon
import app.beldevex.ui.fmtChatTime
import app.beldevex.ui.fmtVoice
import app.beldevex.web.BrowserActivity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Private at file level, so only code in this file can build or read it.
 */
private data class MenuTarget(val line: Line, val anchor: Rect)

/** 一个会话：记录和说过的话按时间排；开了 AI 的会话，发一句它就流式接一句。 */
@Composable
fun ChatDetailScreen(
    store: Store,
    chat: Chat,
    version: Int,
    onBack: () -> Unit,
    onChanged: () -> Unit,
    onOpenTitle: (String) -> Unit,
    onWordBatch: (WordCard) -> Unit,
    onInfo: () -> Unit,
    onOpenApp: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    val isHub = chat.key == Chats.ASSISTANT_KEY
    var refresh by remember { mutableIntStateOf(0) }
    val lines = remember(chat.key, version, refresh) {
        chat.pkg?.let { Chats.appLines(store, it) } ?: Chats.actLines(store, chat.title)
    }
    val mark = remember(chat.key, version) { if (chat.pkg == null) actionMarks(store)[chat.title] else null }
    val aiOn = remember(chat.key, version) { isHub || store.chatAi(chat.key) }

    val reply = remember { mutableStateOf("") }
    val liveSteps = remember { mutableStateOf(listOf<String>()) }
    val liveThink = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    var job by remember { mutableStateOf<Job?>(null) }
    var quote by remember { mutableStateOf<Line?>(null) }
    var think by remember { mutableStateOf(false) }
    var web by remember(chat.key) { mutableStateOf(ChatTools.on(store, chat.key, ChatTools.WEB)) }
    var menu by remember { mutableStateOf<MenuTarget?>(null) }
    var origin by remember { mutableStateOf(IntOffset.Zero) }
    var area by remember { mutableStateOf(IntSize.Zero) }
    val listState = rememberLazyListState()

    DisposableEffect(Unit) { ChatDetailDispose() }

    fun changed() { refresh++; onChanged() }

    /** 问一轮：系统提示 + 对话 → Agent；回完连同这轮的卡片存成一句。 */
    fun ask(said: String) {
        val key = store.aiKey
        err = ""; busy = true
        reply.value = ""; liveSteps.value = emptyList(); liveThink.value = ""
        val acc = StringBuilder()
        job = scope.launch {
            var ok = false
            Hud.show("「${chat.title}」在想怎么回")
            try {
                val allowDo = ChatTools.on(store, chat.key, ChatTools.CODE)
                val brief = ChatTools.on(store, chat.key, ChatTools.BRIEF)
                val extra = ChatTools.gather(store, chat, ChatTools.plan(said, store.nickname), web) { s ->
                    if (s.isNotBlank()) { liveSteps.value = liveSteps.value + s; Hud.update(s) }
                }
                val system = Chats.aiSystem(store, chat, store.chatPersona(chat.key),
                    if (brief) Chats.aiBrief(store, chat) else "", store.chatMemo(chat.key), extra, allowDo)
                val tools = buildList {
                    add("send_card")
                    if (brief) add("read_usage")
                    if (web) { add("web_search"); add("web_fetch") }
                    if (allowDo) addAll(listOf("run_js", "open_app_page", "save_skill", "read_skill", "learn_start", "learn_stop"))
                }
                Cards.begin()
                Agent.run(key, if (think) "deepseek-reasoner" else store.chatModel(chat.key), system,
                    Chats.aiTurns(store, chat), Agent.tools(tools), ChatToolExec(ctx, store, chat))
                    .collect(AskAiCollector(acc, reply, liveSteps, liveThink))
                ok = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                err = e.message ?: "没回上来"
            } finally {
                // 停下或出错时，已经回了的那部分也留着
                val text = listOf(Chats.cleanReply(acc.toString()), Cards.take()).filter { it.isNotBlank() }.joinToString("\n\n")
                if (text.isNotBlank()) store.addSay(chat.key, text, System.currentTimeMillis(), ai = true,
                    steps = liveSteps.value, think = liveThink.value)
                if (ok) Hud.finish() else Hud.hide()
                busy = false; reply.value = ""; liveSteps.value = emptyList(); liveThink.value = ""
                job = null
                changed()
            }
            // 每攒够 Memo.EVERY 句，挑几条关于他的事记下
            val says = store.says(chat.key)
            if (says.size - store.chatMemoAt(chat.key) >= Memo.EVERY) {
                store.setChatMemoAt(chat.key, says.size)
                val recent = says.takeLast(24).map { (if (it.ai) "它：" else "他：") + Card.brief(it.text) }
                Memo.extract(key, chat.title, recent)?.let { store.setChatMemo(chat.key, Memo.merge(store.chatMemo(chat.key), it)) }
            }
        }
    }

    fun send(text: String) {
        val q = quote
        store.addSay(chat.key, text, System.currentTimeMillis(),
            quote = q?.let { Chats.quoteOf(it) }.orEmpty(), quoteMine = q?.mine == true)
        quote = null
        changed()
        if (aiOn && !busy) ask(text)
    }

    fun sendVoice(r: Recording) {
        store.addSay(chat.key, "", System.currentTimeMillis(), voice = r.path, durMs = r.ms)
        changed()
        if (aiOn && !busy) ask("")
    }

    fun cardAct(a: Card.Act) {
        when (a.verb) {
            "open" -> Pager.open(ctx, a.arg)
            "url" -> BrowserActivity.open(ctx, a.arg)
            "copy" -> clip.setText(AnnotatedString(a.arg.ifBlank { a.label }))
            "say" -> send(a.arg.ifBlank { a.label })
        }
    }

    fun actionsOf(l: Line): List<MsgAction> = buildList {
        val plain = Card.textOf(l.text)
        if (plain.isNotBlank()) add(MsgAction("复制") { clip.setText(AnnotatedString(plain)) })
        add(MsgAction("引用") { quote = l })
        if (plain.isNotBlank()) add(MsgAction("朗读") {
            val s = Chats.speechOf(plain)
            scope.launch { if (!Tts.play(ctx, store.aiKey, s)) Speak.toggle(ctx, s) }
        })
        if (l.deletable) add(MsgAction("删除", danger = true) {
            store.says(chat.key).firstOrNull { it.at == l.at && it.ai == l.ai }
                ?.let { store.deleteSay(chat.key, it.at, it.ai, it.text) }
            changed()
        })
    }

    val starters = remember(chat.key, version) { if (isHub) Assistant.starters(store) else emptyList() }
    val showStarters = lines.isEmpty() && starters.isNotEmpty() && !busy
    // 有新的一条、回复在长就滚到底：上下两个空隙 + 开场词 + 记录 + 正在回的 + 出错那行
    val itemCount = 2 + (if (showStarters) 1 else 0) + lines.size + (if (busy) 1 else 0) + (if (err.isNotEmpty()) 1 else 0)
    LaunchedEffect(itemCount, reply.value.length) { listState.scrollToItem(itemCount - 1) }

    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .onGloballyPositioned {
                val p = it.positionInRoot()
                origin = IntOffset(p.x.toInt(), p.y.toInt()); area = it.size
            },
    ) {
        Column(Modifier.fillMaxSize()) {
            PageBar(chat.title, onBack) { BarIcon(WxIcon.MORE, onInfo) }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                item {
                    Spacer(Modifier.height(20.dp))
                }
                if (showStarters) item {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("可以这样问它", color = Palette.faint, fontSize = 13.sp)
                        starters.forEach { s ->
                            Text(
                                s,
                                Modifier.background(Palette.surface, RoundedCornerShape(8.dp)).clickable { send(s) }
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                                color = Palette.text, fontSize = 15.sp,
                            )
                        }
                    }
                }
                items(lines.size) { i ->
                    val l = lines[i]
                    // 隔了五分钟以上就插一行时间
                    if (i == 0 || l.at - lines[i - 1].at > 5 * 60_000L) TimeMark(l.at)
                    LineRow(
                        l, chat, mark, store.avatarPath,
                        onAvatar = onOpenApp,
                        onLong = { r -> menu = MenuTarget(l, r) },
                        onOpenTitle = onOpenTitle,
                        onWordBatch = onWordBatch,
                        onLink = { BrowserActivity.open(ctx, it) },
                        onCardAct = ::cardAct,
                    )
                }
                if (busy) item {
                    LineRow(
                        Line(System.currentTimeMillis(), 0, false, reply.value.ifEmpty { "…" }, ai = true,
                            steps = liveSteps.value, think = liveThink.value),
                        chat, mark, store.avatarPath, onAvatar = onOpenApp, onLong = {}, onOpenTitle = onOpenTitle,
                        onWordBatch = onWordBatch, onLink = { BrowserActivity.open(ctx, it) }, onCardAct = ::cardAct,
                    )
                }
                if (err.isNotEmpty()) item {
                    Text("没回上来：$err", Modifier.fillMaxWidth().padding(16.dp), color = Palette.warn, fontSize = 13.sp)
                }
                item {
                    Spacer(Modifier.height(16.dp))
                }
            }
            ChatInputBar(
                chatKey = chat.key,
                onSend = ::send,
                onSendVoice = ::sendVoice,
                quote = quote,
                quoteName = quote?.let { if (it.mine) "我" else chat.title }.orEmpty(),
                onClearQuote = { quote = null },
                aiMode = aiOn,
                think = think,
                onThink = { think = it },
                web = web,
                onWeb = { web = it },
                busy = busy,
                onStop = { job?.cancel() },
            )
        }
        menu?.let { m ->
            Box(Modifier.fillMaxSize().pointerInput(m) { detectTapGestures { menu = null } })
            MessageMenu(actionsOf(m.line), m.anchor, origin, area, m.line.mine, onDismiss = { menu = null })
        }
    }
}

@Composable
private fun TimeMark(at: Long) {
    Text(
        fmtChatTime(at),
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Palette.faint, fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/** 一条：对方在左（点头像去它的页面），自己在右；长按出菜单。 */
@Composable
private fun LineRow(
    l: Line,
    chat: Chat,
    mark: Pair<String, AltSpec>?,
    meAvatar: String,
    onAvatar: () -> Unit,
    onLong: (Rect) -> Unit,
    onOpenTitle: (String) -> Unit,
    onWordBatch: (WordCard) -> Unit,
    onLink: (String) -> Unit,
    onCardAct: (Card.Act) -> Unit,
) {
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val pressed = remember { mutableStateOf(false) }
    val bg = when {
        l.tool.isNotEmpty() || l.wordCard != null || l.poem.isNotEmpty() -> Palette.surface
        l.mine -> Palette.bubbleMe
        else -> Palette.bubbleOther
    }
    val fg = if (l.mine && bg == Palette.bubbleMe) Palette.onBubbleMe else Palette.text
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = if (l.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!l.mine) {
            Box(Modifier.clickable(onClick = onAvatar)) { ChatAvatar(chat, mark, size = 40.dp) }
            Spacer(Modifier.width(9.dp))
        }
        Column(Modifier.weight(1f, fill = false).widthIn(max = 290.dp), horizontalAlignment = if (l.mine) Alignment.End else Alignment.Start) {
            if (l.think.isNotEmpty()) ThinkBlock(l.think)
            l.steps.forEach { Text("· $it", color = Palette.faint, fontSize = 12.sp, lineHeight = 17.sp) }
            Column(
                Modifier
                    .onGloballyPositioned { bounds = it.boundsInRoot() }
                    .background(if (pressed.value) bg.copy(alpha = 0.7f) else bg, RoundedCornerShape(6.dp))
                    .pointerInput(l) {
                        detectTapGestures(
                            onPress = {
                                // Pressed until the pointer is released or the gesture is cancelled.
                                pressed.value = true
                                // The release result is ignored, so release and cancel both clear pressed.
                                tryAwaitRelease()
                                pressed.value = false
                            },
                            onLongPress = { onLong(bounds) },
                            onTap = {
                                when {
                                    l.wordCard != null -> onWordBatch(l.wordCard)
                                    l.poem.isNotEmpty() -> onOpenTitle(l.poem)
                                    l.voice.isNotEmpty() -> VoicePlayer.toggle(l.voice)
                                }
                            },
                        )
                    }
                    .padding(horizontal = 11.dp, vertical = 9.dp),
            ) {
                when {
                    l.wordCard != null -> {
                        Text("${l.wordCard.title} · ${l.wordCard.count} 个词", color = Palette.text, fontSize = 15.sp)
                        Text(l.wordCard.preview, color = Palette.muted, fontSize = 13.sp)
                    }
                    l.poem.isNotEmpty() -> Text("古诗 · ${l.poem}", color = Palette.accent, fontSize = 15.sp)
                    l.tool.isNotEmpty() -> {
                        Text(listOf(l.tool, l.toolTarget).filter { it.isNotBlank() }.joinToString(" · "), color = Palette.faint, fontSize = 12.sp)
                        if (l.toolPick.isNotBlank()) Text(l.toolPick, color = Palette.text, fontSize = 15.sp)
                        if (l.text.isNotBlank()) Text(l.text, color = Palette.muted, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    else -> {
                        if (l.voice.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                            VoiceGlyph(VoicePlayer.isPlaying(l.voice), fg)
                            Spacer(Modifier.width(6.dp))
                            Text(fmtVoice(l.voiceMs), color = fg, fontSize = 15.sp)
                        }
                        if (l.ai) RichText(l.text, color = fg, fontSize = 16.sp, lineHeight = 23.sp, onLink = onLink, onCardAct = onCardAct)
                        else if (l.text.isNotBlank()) Text(l.text, color = fg, fontSize = 16.sp, lineHeight = 23.sp)
                    }
                }
            }
            if (l.quote.isNotBlank()) Text(
                l.quote, Modifier.padding(top = 4.dp).background(Palette.field, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
                color = Palette.muted, fontSize = 12.sp, maxLines = 2,
            )
            if (l.note.isNotBlank()) Text(l.note, Modifier.padding(top = 3.dp), color = if (l.warn) Palette.warn else Palette.faint, fontSize = 12.sp)
        }
        if (l.mine) {
            Spacer(Modifier.width(9.dp))
            MeAvatar(meAvatar, size = 40.dp)
        }
    }
}

/** 想法块：默认收起，点开看全文。 */
@Composable
private fun ThinkBlock(text: String) {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.padding(bottom = 4.dp).clickable { open = !open }) {
        Text(if (open) "收起想法" else "想了 ${text.length} 字 ›", color = Palette.faint, fontSize = 12.sp)
        if (open) Text(text, color = Palette.muted, fontSize = 13.sp, lineHeight = 19.sp)
    }
}
