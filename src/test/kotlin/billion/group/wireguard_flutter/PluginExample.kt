package billion.group.wireguard_flutter

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The plug-in's example (README): `mvn -q test -Dtest=PluginExample -Dcalls='initialize {...};start {...}'`.
 * Each call is a method name and optional JSON arguments; calls are separated by ';' outside strings.
 * -Dconsent=false makes the VPN consent dialog appear (the host then accepts it). The step `alwaysOn`
 * is the system's always-on start of AlwaysOnStarter.
 */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
    @Test
    fun run() {
        val host = PluginHost(consent = System.getProperty("consent") != "false", log = true)
        for (c in split(System.getProperty("calls") ?: "stage")) {
            val method = c.substringBefore(' ').trim()
            val json = c.substringAfter(' ', "").trim()
            if (method == "alwaysOn") host.alwaysOn() else host.call(method, if (json.isEmpty()) null else plain(JSONObject(json)))
        }
        host.pump(1000) { false }
    }

    private fun split(s: String): List<String> {
        val out = mutableListOf<String>()
        var inString = false
        var start = 0
        s.forEachIndexed { i, ch ->
            if (ch == '"' && (i == 0 || s[i - 1] != '\\')) inString = !inString
            if (ch == ';' && !inString) { out += s.substring(start, i); start = i + 1 }
        }
        return (out + s.substring(start)).filter { it.isNotBlank() }
    }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
