// Stand-in for Google Play Billing (com.android.billingclient.api, not served here): only the
// purchase that MainViewModel reads, until the Subscriptions issue brings the whole stand-in under
// this file's name (its version replaces this one).
package com.android.billingclient.api

class Purchase(val originalJson: String)
