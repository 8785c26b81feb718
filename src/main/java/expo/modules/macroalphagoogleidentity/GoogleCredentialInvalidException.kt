/*
 * Coded error for an unsupported returned credential; fixed text, no cause.
 */
package expo.modules.macroalphagoogleidentity

import expo.modules.kotlin.exception.CodedException

internal class GoogleCredentialInvalidException : CodedException(
  "Google returned an unsupported credential"
)
