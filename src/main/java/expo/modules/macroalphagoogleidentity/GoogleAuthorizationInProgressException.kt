/*
 * Signals a request rejected while another is in progress; no cause.
 */
package expo.modules.macroalphagoogleidentity

import expo.modules.kotlin.exception.CodedException

internal class GoogleAuthorizationInProgressException : CodedException(
  "Google authentication is already in progress"
)
