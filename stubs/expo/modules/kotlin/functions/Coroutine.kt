// Stand-in for Expo's modules core: a function with a suspending body.
package expo.modules.kotlin.functions

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.AsyncFunctionBuilder
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** The promise resolves with null, or rejects with the CodedException that [body] throws. */
infix fun AsyncFunctionBuilder.Coroutine(body: suspend () -> Unit) {
  // Starts body on the caller's thread, not in Expo's coroutine scope.
  definition.functions[name] = { _, promise ->
    body.startCoroutine(
      Continuation(EmptyCoroutineContext) { result ->
        result.fold({ promise.resolve(null) }, { promise.reject(it as CodedException) })
      }
    )
  }
}
