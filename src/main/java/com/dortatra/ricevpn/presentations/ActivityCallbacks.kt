package com.dortatra.ricevpn.presentations

/** Marks the activity that hosts the main screen; its fragments look it up by this type. */
interface ActivityCallbacks
