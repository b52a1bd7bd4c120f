package com.dortatra.ricevpn.presentations.settings

/** Marks the activity that hosts the language list. */
interface LanguageSelectionHost
