/*
 * The saved settings, kept in one SharedPreferences file: the reply mode ("normal" or "flirty"),
 * the reply language ("auto", "english" or "hinglish") and the reply server's address.
 */
package app.dorranor

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("dorranor", Context.MODE_PRIVATE)

    fun mode(ctx: Context): String = sp(ctx).getString("mode", "normal")!!
    fun lang(ctx: Context): String = sp(ctx).getString("lang", "auto")!!
    fun setLang(ctx: Context, value: String) = sp(ctx).edit().putString("lang", value).apply()

    /**
     * The reply server's base URL. It defaults to this machine, at the port where the stand-in
     * server of stubs/ listens.
     */
    fun server(ctx: Context): String = sp(ctx).getString("server", "http://localhost:8787")!!
}
