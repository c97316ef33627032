/*
 * Builds request URLs for a server's player_api.php endpoint, passing the account name and
 * password as query parameters, and turns the JSON responses into category maps and lists of
 * objects. api returns the response body as text, and categories and list parse it through array,
 * which treats any non-array body as empty. The helpers below read optional text fields and
 * tolerate JSON nulls.
 */
package com.telvevio.tv.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class XtreamClient(server: String, internal val user: String, internal val pass: String) {

    internal val base = server.trim().trimEnd('/').let {
        if (it.startsWith("http://") || it.startsWith("https://")) it else "http://$it"
    }

    /**
     * A null action leaves out the action parameter; credentials and parameter values are
     * form-encoded as UTF-8, while keys are appended as given.
     */
    fun api(action: String?, vararg params: Pair<String, String>): String {
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        val sb = StringBuilder("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}")
        if (action != null) sb.append("&action=").append(action)
        params.forEach { (k, v) -> sb.append('&').append(k).append('=').append(enc(v)) }
        return url(sb.toString()).string()
    }

    /**
     * Keeps the server's order; entries without an id are skipped, and a repeated id keeps its
     * first position but takes the later name.
     */
    fun categories(action: String): LinkedHashMap<String, String> {
        val arr = array(api(action))
        return LinkedHashMap<String, String>().apply {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.str("category_id") ?: continue
                put(id, o.str("category_name") ?: "Other")
            }
        }
    }

    fun list(action: String?): ArrayList<JSONObject> {
        val arr = array(api(action))
        // Array elements that are not objects are dropped.
        return (0 until arr.length()).mapNotNullTo(ArrayList()) { arr.optJSONObject(it) }
    }

    /**
     * An error object or an HTML page gives an empty array, while a body that starts with "[" but
     * is malformed still throws JSONException.
     */
    fun array(body: String): JSONArray {
        val t = body.trim()
        return if (t.startsWith("[")) JSONArray(t) else JSONArray()
    }

    var liveExt = "ts"
    var serverZone: String? = null
}

/**
 * Builds a client from the saved source's server, username and password.
 */
internal fun client(source: Source) = XtreamClient(source.server, source.username, source.password)

/** The value under [key] as text; null when missing, JSON null, blank or "null". Numbers come as written. */
internal fun JSONObject.str(key: String): String? =
    opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() && it != "null" }

/**
 * Same result as the extension, with the arguments in the other order.
 */
internal fun str(key: String, obj: JSONObject): String? = obj.str(key)

/** The first non-blank URL under [key], which may hold one string or an array of them. */
internal fun firstUrl(key: String, obj: JSONObject): String? = when (val v = obj.opt(key)) {
    is JSONArray -> (0 until v.length()).firstNotNullOfOrNull { v.optString(it).takeIf { u -> u.isNotBlank() && u != "null" } }
    else -> obj.str(key)
}
