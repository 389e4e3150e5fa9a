/*
 * Turns any caught throwable into a thrown error and never returns.
 */
package app.beldevex.data

import java.util.concurrent.CancellationException

/** 把一切失败统一为 [IllegalStateException]，消息就是那句人话。
 *  唯一例外是协程取消：它要被让路，不能吞。 */
internal fun agentFailure(e: Throwable): Nothing {
    if (e is CancellationException) throw e
    // The original exception is kept as the cause.
    throw IllegalStateException(Ai.humanError(e), e)
}
