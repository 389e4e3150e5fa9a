/*
 * Binds a context, store and chat into a suspend function of tool name and JSON arguments, so each
 * call forwards to ChatTools.exec for that chat and returns its string.
 */
package app.beldevex.log

import android.content.Context

import app.beldevex.data.Store

import org.json.JSONObject

class ChatToolExec(
    private val ctx: Context,
    private val store: Store,
    private val chat: Chat,
) : suspend (String, JSONObject) -> String {
    override suspend fun invoke(name: String, args: JSONObject): String =
        ChatTools.exec(ctx,
            store,
            chat,
            name,
            args)
}
