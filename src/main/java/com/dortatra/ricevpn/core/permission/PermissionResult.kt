/*
 * Outcomes a permission request can report, including rationale and permanent denial.
 */
package com.dortatra.ricevpn.core.permission

enum class PermissionResult {
    GRANTED, DENIED, SHOW_RATIONAL, DENIED_PERMANENTLY
}
