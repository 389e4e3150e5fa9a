/*
 * Checks Rich's markdown handling on one sample reply: parsing into blocks, plain text without
 * markup, and link extraction.
 */
package app.beldevex.ui

import app.beldevex.ui.Rich.Block
import org.junit.Assert.assertEquals
import org.junit.Test

class RichTest {

    private val reply = """
        ## 今天的账
        你在 **抖音** 待了 `42` 分钟，详见 [报告](https://example.com/r?id=1)。

        - 早上 10 分钟
        * 晚上 32 分钟
        1. 先关通知
        2、再放远一点

        | 应用 | 分钟 |
        |:---|---:|
        | 抖音 | 42 |
        | 微信 | 8 |

        > 说好只看五分钟
        > 结果又是半小时
        ---
        ```kotlin
        val x = 1

        println(x)
        ```
        原文见 https://www.example.org/a.html。
    """.trimIndent()

    @Test
    fun parseSplitsReplyIntoBlocks() {
        // '-' and '*' lines share one unordered list, and '1.' and '2、' share one ordered list.
        // The table's alignment row is dropped, consecutive quote lines join with newlines, and
        // inline markup stays in the Para text.
        val blocks = Rich.parse(reply)
        assertEquals(
            listOf(
                Block.Head("今天的账", 2),
                Block.Para("你在 **抖音** 待了 `42` 分钟，详见 [报告](https://example.com/r?id=1)。"),
                Block.Items(listOf("早上 10 分钟", "晚上 32 分钟"), ordered = false),
                Block.Items(listOf("先关通知", "再放远一点"), ordered = true),
                Block.Table(listOf(listOf("应用", "分钟"), listOf("抖音", "42"), listOf("微信", "8"))),
                Block.Quote("说好只看五分钟\n结果又是半小时"),
                Block.Rule,
                Block.Code("val x = 1\n\nprintln(x)"),
                Block.Para("原文见 https://www.example.org/a.html。"),
            ),
            blocks,
        )
        // A reply that opens with a fence still yields its code.
        assertEquals(listOf(Block.Code("a | b")), Rich.parse("```\na | b\n```"))
    }

    @Test
    fun plainDropsMarkupAndKeepsText() {
        // plain keeps link labels but not their URLs, renumbers '2、' as '2.', bullets unordered
        // items with •, joins table cells with ' | ' and separates blocks with single newlines.
        assertEquals(
            """
            今天的账
            你在 抖音 待了 42 分钟，详见 报告。
            • 早上 10 分钟
            • 晚上 32 分钟
            1. 先关通知
            2. 再放远一点
            应用 | 分钟
            抖音 | 42
            微信 | 8
            说好只看五分钟
            结果又是半小时

            val x = 1

            println(x)
            原文见 https://www.example.org/a.html。
            """.trimIndent(),
            Rich.plain(reply),
        )
        // Empty input gives empty output, not an error.
        assertEquals("", Rich.plain(""))
    }

    @Test
    fun linksAreFoundWithTheirLabelsAndHosts() {
        val links = Rich.sourcesOf(reply)
        // Bare URLs end before the trailing 。, and the markdown link comes first, in reply order.
        assertEquals(listOf("https://example.com/r?id=1", "https://www.example.org/a.html"), links.map { it.url })
        assertEquals("报告", links[0].label)
        assertEquals("example.org", Rich.hostOf(links[1].url))
        val inline = Rich.inlineOf("看 **这里** 和 https://a.example.com/x, 还有 `code`")
        assertEquals("看 这里 和 https://a.example.com/x, 还有 code", inline.plain)
        // The trailing comma is not part of the bare URL.
        assertEquals("https://a.example.com/x", inline.links.single().url)
    }
}
