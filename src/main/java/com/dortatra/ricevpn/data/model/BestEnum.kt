/*
 * Server categories: titleRes gives each category's title string resource, and Undefine gets 0,
 * which is never a valid resource ID.
 */
package com.dortatra.ricevpn.data.model

import com.dortatra.ricevpn.R

enum class BestEnum {
    Connection,
    Gaming,
    Streaming,
    Undefine;

    val titleRes: Int
        get() {
            return when(this) {
                Connection -> R.string.best_connection
                Gaming -> R.string.best_gaming
                Streaming -> R.string.best_streaming
                else -> 0
            }
        }
}
