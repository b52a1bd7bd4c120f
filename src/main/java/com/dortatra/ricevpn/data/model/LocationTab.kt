/*
 * Four fixed location tab values; ordinal and entries follow declaration order.
 */
package com.dortatra.ricevpn.data.model

enum class LocationTab {
    All,
    Free,
    Expert,
    Favorite
}
