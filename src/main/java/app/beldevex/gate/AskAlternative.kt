package app.beldevex.gate

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 向备用方案库要一条新推荐：把已展示的标签连同当前这条一起交给 [onShuffleAsk]，最多等 6 秒。
 * 拿到则记下并把其标签计入已展示；拿不到（null）则只把备选下标翻到这一条。
 */
internal suspend fun askAlternative(
    shown: MutableSet<String>,
    asking: MutableState<Boolean>,
    altList: List<String>,
    altIndex: MutableIntState,
    onShuffleAsk: suspend (List<String>) -> AltRecommend.Suggest?,
    shuffled: MutableState<AltRecommend.Suggest?>,
) {
    asking.value = true
    val i = nextUnshown(altList, shown, altIndex)
    // Sends every shown label plus altList[i], so neither is offered again; a timeout after 6
    // seconds gives null, handled like no suggestion.
    val s = withTimeoutOrNull(6_000) { onShuffleAsk((shown + altList[i]).toList()) }
    asking.value = false
    if (s != null) {
        shuffled.value = s
        shown += s.label
    } else {
        shuffled.value = null
        // Without a suggestion the local entry at i becomes the current one.
        altIndex.intValue = i
    }
}
