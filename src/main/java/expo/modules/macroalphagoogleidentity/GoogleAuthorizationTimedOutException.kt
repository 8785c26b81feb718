/*
 * Coded error for an authentication that timed out; carries no cause.
 */
package expo.modules.macroalphagoogleidentity

import expo.modules.kotlin.exception.CodedException

internal class GoogleAuthorizationTimedOutException : CodedException(
  "Google authentication timed out"
)
