/*
 * Collects up to four Card objects in a synchronized buffer and hands them all out at once, joined
 * by blank lines. Calling take empties the buffer, and begin also clears it.
 */
package app.beldevex.data

import java.util.Collections

/** 待发卡片，一次最多 4 张 */
object Cards {
    private val buf = Collections.synchronizedList(mutableListOf<Card>())

    fun begin() = buf.clear()

    /** 收进一张卡片；满 4 张后不再收（返回 false） */
    fun add(card: Card): Boolean = synchronized(buf) {
        if (buf.size >= 4) return false
        buf += card
        true
    }

    fun size(): Int = buf.size

    /** 取出全部卡片首尾相接（围栏块），并清空 */
    fun take(): String {
        // Copy and clear happen under one lock, so a card added between the two steps cannot be
        // lost.
        val snap: List<Card> = synchronized(buf) { buf.toList().also { buf.clear() } }
        if (snap.isEmpty()) return ""
        return snap.joinToString("\n\n") { Card.fence(it) }
    }
}
