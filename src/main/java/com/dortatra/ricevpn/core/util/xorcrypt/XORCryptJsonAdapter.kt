/*
 * Takes the string from the reader's f() and XORs each character with the key character at the
 * same position, cycling through the key. It returns the resulting string.
 */
package com.dortatra.ricevpn.core.util.xorcrypt

import com.google.gson.i_2
import com.google.gson.j_2

class XORCryptJsonAdapter : i_2 {
    override fun a(reader: j_2?): String? {
        val hidden = reader?.f()
        // When the reader or its value is null, the result is an empty string, not null.
        var result = ""
        if (hidden != null) {
            val secretKey: String =
                intArrayOf(80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82)
                    .joinToString("") { it.toChar().toString() }
            val chars = hidden.toCharArray()
            val sb = StringBuilder()
            chars.indices.forEach { i ->
                sb.append((chars[i].code xor secretKey[i % secretKey.length].code).toChar())
            }
            result = sb.toString()
        }
        return result
    }

}
