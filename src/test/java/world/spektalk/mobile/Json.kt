package world.spektalk.mobile

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The start runner's JSON: numbers become Int (Long when large) or Double, arrays List, objects
 * Map, and {"base64": "..."} a ByteArray (Dart's Uint8List), both ways.
 */
internal object Json {
    fun write(value: Any?): String = when (val json = toJson(value)) {
        is String -> JSONObject.quote(json)
        else -> json.toString()
    }

    fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> if (value.length() == 1 && value.has("base64")) {
            Base64.decode(value.getString("base64"), Base64.DEFAULT)
        } else {
            value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        else -> value
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is ByteArray -> JSONObject().put("base64", Base64.encodeToString(value, Base64.NO_WRAP))
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
        is List<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        is Number, is Boolean, is String -> value
        else -> value.toString()
    }
}
