package expo.modules.macroalphagoogleidentity

import expo.modules.kotlin.exception.CodedException

/**
 * Fixed message with no cause attached.
 */
internal class GoogleCredentialUnavailableException : CodedException(
  "No Google credential is available"
)
