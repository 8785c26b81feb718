/*
 * Bundles one credential request with the promise it settles, plus mutable handles for its
 * cancellation signal, launched activity and watchdog.
 */
package expo.modules.macroalphagoogleidentity

import android.app.Activity
import android.os.CancellationSignal

import androidx.credentials.GetCredentialRequest

import expo.modules.kotlin.Promise

import java.util.concurrent.atomic.AtomicBoolean

internal class GoogleAttempt(
  val request: GetCredentialRequest,
  val promise: Promise
) {
  /**
   * Being atomic, compareAndSet(false, true) succeeds for at most one caller.
   */
  val settled = AtomicBoolean(false)
  var generation: Long = 0
  var cancellationSignal: CancellationSignal? = null
  var launchedActivity: Activity? = null
  var watchdog: Runnable? = null
}
