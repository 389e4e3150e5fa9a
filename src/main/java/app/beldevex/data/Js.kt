package app.beldevex.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.json.JsonParser

/**
 * 「动手」：模型自己写的一段 JavaScript，在手机上跑（Rhino 解释执行，碰不到 Java）。
 * 脚本里能用的见 [HELP]（run_js 的说明里带给模型）。
 */
object Js {

    data class Result(val ok: Boolean, val text: String)

    const val HELP = "脚本里有：records（他的全部记录，字段 history / abandon / reject / bypass / altLog / say / watched）；" +
        "print(...) 输出一行；addAction(名字, 分组, 一句介绍) 在「做什么」里加一个动作；" +
        "openApp(app, 搜索词, 要备好的文字) 打开别的 app 并把文字放进剪贴板；copy(文字) 只放进剪贴板。" +
        "最后一个表达式的值也算进结果。最多跑 5 秒。"

    private const val LIMIT_MS = 5_000L
    private const val MAX_CHARS = 6000

    suspend fun run(ctx: Context, store: Store, code: String): Result = withContext(Dispatchers.Default) {
        if (code.isBlank()) return@withContext Result(false, "没给脚本")
        val out = StringBuilder()
        val cx = Limited(System.currentTimeMillis() + LIMIT_MS).enterContext()
        try {
            // Android 上只能解释执行
            cx.optimizationLevel = -1
            cx.languageVersion = org.mozilla.javascript.Context.VERSION_ES6
            cx.instructionObserverThreshold = 10_000
            val scope = cx.initSafeStandardObjects()
            ScriptableObject.putProperty(scope, "records", JsonParser(cx, scope).parseValue(store.exportJson()))
            fun fn(body: (Array<Any?>) -> Any?) = object : BaseFunction() {
                override fun call(c: org.mozilla.javascript.Context, s: Scriptable, t: Scriptable, args: Array<Any?>): Any? = body(args)
            }
            fun str(args: Array<Any?>, i: Int) =
                if (i < args.size && args[i] != null && args[i] !is Undefined) org.mozilla.javascript.Context.toString(args[i]) else ""
            ScriptableObject.putProperty(scope, "print", fn { a ->
                out.append(a.indices.joinToString(" ") { str(a, it) }).append('\n'); Undefined.instance
            })
            ScriptableObject.putProperty(scope, "addAction", fn { a ->
                store.addCustomAction(CustomAction(str(a, 0), str(a, 1).ifBlank { "其他" }, str(a, 2)))
            })
            ScriptableObject.putProperty(scope, "openApp", fn { a -> Pager.open(ctx, str(a, 0), str(a, 1), str(a, 2)) })
            ScriptableObject.putProperty(scope, "copy", fn { a -> Pager.copyToClip(ctx, str(a, 0)) })

            val v = cx.evaluateString(scope, code, "run_js", 1, null)
            if (v != null && v !is Undefined) out.append(org.mozilla.javascript.Context.toString(v))
            Result(true, out.toString().trim().ifEmpty { "（跑完了，没有输出）" }.take(MAX_CHARS))
        } catch (e: RhinoException) {
            Result(false, (out.toString() + e.details() + "（第 ${e.lineNumber()} 行）").trim().take(MAX_CHARS))
        } catch (e: TooLong) {
            Result(false, (out.toString() + "跑了 5 秒还没完，停了。").trim().take(MAX_CHARS))
        } catch (e: Exception) {
            Result(false, (out.toString() + (e.message ?: e.toString())).trim().take(MAX_CHARS))
        } finally {
            org.mozilla.javascript.Context.exit()
        }
    }

    private class TooLong : Error()

    /** 每跑一万条指令看一眼表，过了时限就停 */
    private class Limited(private val deadline: Long) : ContextFactory() {
        override fun observeInstructionCount(cx: org.mozilla.javascript.Context, instructionCount: Int) {
            if (System.currentTimeMillis() > deadline) throw TooLong()
        }
    }
}
