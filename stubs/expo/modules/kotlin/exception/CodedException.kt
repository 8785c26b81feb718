// Stand-in for Expo's modules core: the errors a promise is rejected with.
package expo.modules.kotlin.exception

/**
 * Carries no code, unlike Expo's.
 */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("The app's context is gone")

  class MissingActivity : CodedException("The app has no current activity")
}
