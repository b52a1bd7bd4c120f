package com.dortatra.ricevpn.presentations.launching

/** Marks the activity that hosts the launching screens; its fragments look it up by this type. */
interface LaunchingContract
