package expo.modules.macroalphagoogleidentity

/**
 * Watchdog limit in milliseconds. 30_000 is 30 seconds.
 */
internal const val GOOGLE_AUTH_WATCHDOG_MS = 30_000L
