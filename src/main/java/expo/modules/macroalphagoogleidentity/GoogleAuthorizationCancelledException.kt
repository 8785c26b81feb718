package expo.modules.macroalphagoogleidentity

import expo.modules.kotlin.exception.CodedException

/**
 * Fixed message with no cause.
 */
internal class GoogleAuthorizationCancelledException : CodedException(
  "Google authentication was cancelled"
)
