package com.dortatra.ricevpn.core.util

import com.google.gson.i_2
import com.google.gson.j_2
import java.util.Date
import shared.SharedUtils

class DateTypeAdapter : i_2 {
    override fun a(reader: j_2?): Date? {
        return try {
            val date = reader?.f()
            date?.let { SharedUtils.parseDate(it) }
        } catch (e: Exception) {
            null
        }
    }
}
