/*
 * Reports a failed authentication with a fixed message, keeping the underlying throwable as cause.
 */
package expo.modules.macroalphagoogleidentity

import expo.modules.kotlin.exception.CodedException

internal class GoogleAuthorizationFailedException(cause: Throwable) : CodedException(
  "Google authentication failed",
  cause
)
