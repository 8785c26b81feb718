package expo.modules.macroalphagoogleidentity

import expo.modules.kotlin.exception.CodedException

/**
 * Fixed message with no cause; private, so visible only within this file.
 */
private class GoogleAuthorizationCancelledException : CodedException(
  "Google authentication was cancelled"
)
