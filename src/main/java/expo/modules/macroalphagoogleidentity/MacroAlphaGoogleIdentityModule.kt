/*
 * Runs Google sign-in for JavaScript through the Android Credential Manager. authorizeAsync checks
 * the nonce, reads a web client id from string resources, builds the request and posts launch to
 * the main thread. Each request lives in one GoogleAttempt that holds the promise, a watchdog, a
 * cancellation signal and a generation counter, and settle answers its promise once and clears
 * activeAttempt. Lifecycle hooks cancel a launch when its activity is destroyed and relaunch on a
 * different activity that comes to the foreground, with the generation check dropping callbacks
 * from superseded launches.
 */
package expo.modules.macroalphagoogleidentity

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Thirty seconds after authorizeAsync posts the watchdog, an attempt not yet settled is rejected
 * as timed out.
 */
internal const val GOOGLE_AUTH_WATCHDOG_MS = 30_000L

class MacroAlphaGoogleIdentityModule : Module() {
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * One wrapper is reused across launches and repointed at whichever activity launches; OnDestroy
   * drops it.
   */
  private var credentialContext: MutableContextWrapper? = null
  /**
   * Set while an authorization is pending, so a second authorizeAsync call is rejected as in
   * progress until settle clears it.
   */
  private var activeAttempt: GoogleAttempt? = null

  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  internal val activity: Activity
    get() = appContext.activityProvider?.currentActivity
      ?: throw Exceptions.MissingActivity()

  /**
   * Looks the resource up by name at runtime and returns null when it is absent (id 0) or blank
   * after trimming, so "  " gives null; isAvailableAsync and authorizeAsync both rely on this.
   */
  private fun serverClientId(): String? {
    val resourceId = context.resources.getIdentifier(
      "macroalpha_google_web_client_id",
      "string",
      context.packageName
    )
    if (resourceId == 0) return null
    val value = context.getString(resourceId).trim()
    return value.takeIf { it.isNotEmpty() }
  }

  /**
   * Creates the wrapper on first use, then sets its base to current on every call.
   */
  internal fun activityContext(current: Activity): MutableContextWrapper =
    (credentialContext ?: MutableContextWrapper(current).also { credentialContext = it })
      .apply { setBaseContext(current) }

  private fun GoogleAttempt.settle(block: () -> Unit) {
    // compareAndSet lets settle run at most once per attempt, so a late callback, the watchdog and
    // OnDestroy cannot answer the same promise twice.
    if (!settled.compareAndSet(false, true)) return
    watchdog?.let(mainHandler::removeCallbacks)
    cancellationSignal?.cancel()
    // The identity check keeps a settle of an older attempt from clearing a newer one.
    if (activeAttempt === this) activeAttempt = null
    block()
  }

  internal fun reject(attempt: GoogleAttempt, error: CodedException) =
    attempt.settle { attempt.promise.reject(error) }

  internal fun resolveCredential(attempt: GoogleAttempt, result: GetCredentialResponse) {
    // An invalid credential is rejected unchanged, while any other throw, including a parse
    // failure in createFrom, is wrapped as an authorization failure.
    try {
      val credential = result.credential
      if (
        credential !is CustomCredential ||
        credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
      ) {
        throw GoogleCredentialInvalidException()
      }

      val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
      if (token.isBlank()) throw GoogleCredentialInvalidException()
      attempt.settle { attempt.promise.resolve(mapOf("idToken" to token)) }
    } catch (expected: GoogleCredentialInvalidException) {
      reject(attempt, expected)
    } catch (fatal: Throwable) {
      reject(attempt, GoogleAuthorizationFailedException(fatal))
    }
  }

  /**
   * Maps a user cancellation and a missing credential to their own errors; every other credential
   * error becomes a wrapped failure.
   */
  internal fun rejectCredential(attempt: GoogleAttempt, error: GetCredentialException) {
    reject(
      attempt,
      when (error) {
        is GetCredentialCancellationException -> GoogleAuthorizationCancelledException()
        is NoCredentialException -> GoogleCredentialUnavailableException()
        else -> GoogleAuthorizationFailedException(error)
      }
    )
  }

  internal fun launch(attempt: GoogleAttempt, current: Activity) {
    // A settled attempt is never relaunched, for example when the foreground hook fires after a
    // timeout.
    if (attempt.settled.get()) return
    // Bumping the generation makes callbacks from earlier launches fail the equality check: the
    // first launch captures 1, a relaunch captures 2, and a late result tagged 1 is ignored.
    attempt.generation += 1
    val generation = attempt.generation
    val signal = CancellationSignal()
    attempt.cancellationSignal = signal
    attempt.launchedActivity = current
    val wrapper = activityContext(current)
    val manager = CredentialManager.create(wrapper)

    try {
      // Callbacks run on the activity's main executor, on the same thread as the handler posts and
      // lifecycle hooks.
      manager.getCredentialAsync(
        wrapper,
        attempt.request,
        signal,
        ContextCompat.getMainExecutor(current),
        object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
          // Results from a superseded launch are ignored.
          override fun onResult(result: GetCredentialResponse) {
            if (attempt.generation != generation) return
            resolveCredential(attempt, result)
          }

          override fun onError(error: GetCredentialException) {
            if (attempt.generation != generation) return
            rejectCredential(attempt, error)
          }
        }
      )
    } catch (fatal: Throwable) {
      // A synchronous throw from getCredentialAsync settles the attempt instead of leaving it for
      // the watchdog.
      reject(attempt, GoogleAuthorizationFailedException(fatal))
    }
  }

  override fun definition() = ModuleDefinition {
    Name("MacroAlphaGoogleIdentity")

    AsyncFunction("isAvailableAsync") {
      serverClientId() != null
    }

    AsyncFunction("authorizeAsync") { nonce: String, promise: Promise ->
      if (activeAttempt != null) {
        promise.reject(GoogleAuthorizationInProgressException())
        return@AsyncFunction
      }

      // Allowed lengths run from 43 to 128 inclusive, so a 42-character nonce is rejected before
      // the configuration is checked.
      if (nonce.length !in 43..128) {
        promise.reject(GoogleCredentialInvalidException())
        return@AsyncFunction
      }

      val serverClientId = serverClientId()
      if (serverClientId == null) {
        promise.reject(GoogleConfigurationMissingException())
        return@AsyncFunction
      }

      val request = GetCredentialRequest.Builder()
        .addCredentialOption(
          GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(nonce)
            .build()
        )
        .build()
      val attempt = GoogleAttempt(request, promise)
      activeAttempt = attempt
      // The watchdog is posted before the launch, so a launch that never calls back still settles.
      attempt.watchdog = Runnable {
        reject(attempt, GoogleAuthorizationTimedOutException())
      }
      mainHandler.postDelayed(
        requireNotNull(attempt.watchdog),
        GOOGLE_AUTH_WATCHDOG_MS
      )

      // The activity getter throws a CodedException when no activity is present, which rejects the
      // attempt here.
      mainHandler.post {
        try {
          launch(attempt, activity)
        } catch (missing: CodedException) {
          reject(attempt, missing)
        }
      }
    }

    OnActivityDestroys {
      activeAttempt?.let { attempt ->
        attempt.generation += 1
        attempt.cancellationSignal?.cancel()
        attempt.launchedActivity = null
      }
    }

    OnActivityEntersForeground {
      activeAttempt?.let { attempt ->
        val current = activity
        // An activity returning to the foreground keeps its running launch, and only a different
        // activity starts a new one.
        if (attempt.launchedActivity !== current) {
          launch(attempt, current)
        }
      }
    }

    OnDestroy {
      // Destroying the module rejects any pending attempt as cancelled.
      activeAttempt?.let { reject(it, GoogleAuthorizationCancelledException()) }
      credentialContext = null
    }

    AsyncFunction("clearStateAsync") Coroutine { ->
      try {
        // A missing activity also throws here and lands in the catch below.
        val manager = CredentialManager.create(activityContext(activity))
        manager.clearCredentialState(ClearCredentialStateRequest())
      } catch (minor: Throwable) {
        // Clearing is best-effort; failures are ignored.
      }
    }
  }
}
