package com.dortatra.ricevpn.core.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer as i_2
import com.google.gson.JsonElement as j_2
import java.lang.reflect.Type
import java.util.Date

class DateTypeAdapter : i_2<Date> {
    override fun deserialize(reader: j_2?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        return try {
            val date = reader?.asString
            date?.let { parseIsoDate(it) }
        } catch (e: Exception) {
            null
        }
    }
}
