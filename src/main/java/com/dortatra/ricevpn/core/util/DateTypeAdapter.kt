/*
 * A Gson deserializer that reads a JSON element as a string and parses it with parseIsoDate into a
 * Date.
 */
package com.dortatra.ricevpn.core.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.util.Date

class DateTypeAdapter : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        return try {
            // A null element yields null.
            json?.asString?.let { parseIsoDate(it) }
        } catch (e: Exception) {
            null
        }
    }
}
