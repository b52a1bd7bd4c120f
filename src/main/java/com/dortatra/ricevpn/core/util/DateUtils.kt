package com.dortatra.ricevpn.core.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val isoFormats = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")

/** Reads the server's UTC ISO-8601 times ("2024-12-31T00:00:00.000Z"); null if it is none. */
fun parseIsoDate(text: String): Date? = isoFormats.firstNotNullOfOrNull { pattern ->
    try {
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)
    } catch (e: ParseException) {
        null
    }
}
