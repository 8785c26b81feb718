/*
 * Raised when authentication is not configured; fixed message, no cause.
 */
package expo.modules.macroalphagoogleidentity

import expo.modules.kotlin.exception.CodedException

internal class GoogleConfigurationMissingException : CodedException(
  "Google authentication is not configured"
)
