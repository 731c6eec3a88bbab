/*
 * Reads a JSONObject key as null when missing or JSON null, otherwise via unchecked cast.
 */
package carrier.login

import org.json.JSONObject

fun <T> JSONObject.getNullableValue(key: String): T? {
  return if (this.isNull(key)) {
    null
  } else {
    this[key] as T
  }
}

object JsonUtils {
  fun getNullableValue(obj: JSONObject, key: String): Any? = obj.getNullableValue<Any>(key)
}
