package com.dortatra.ricevpn.presentations.launching

/** Marks the activity that hosts the onboarding pages. */
interface OnboardingContract
