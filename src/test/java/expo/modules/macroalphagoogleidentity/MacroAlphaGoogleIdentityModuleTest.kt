/*
 * Checks the module end to end through Host against AccountSheetProvider, which answers one second
 * after each request. Each test builds a fresh Host, whose init resets the sheet's answer.
 * Promises settle only as the main looper is idled, so a check either reads a promise at once,
 * proving it settled synchronously, or first idles past the watchdog.
 */
package expo.modules.macroalphagoogleidentity

import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.macroalphagoogleidentity.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signin.AccountSheetProvider
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MacroAlphaGoogleIdentityModuleTest {
  private val host = Host()
  private val cancelled = "Google authentication was cancelled"
  private val unsupported = "Google returned an unsupported credential"

  /**
   * 43 characters is the shortest nonce accepted and 128 the longest, since 42 and 129 are
   * rejected below.
   */
  private fun authorize(nonce: String = "n".repeat(43)) = host.call("authorizeAsync", nonce)

  /**
   * single() fails on zero or two outcomes, so every check also proves the promise settled exactly
   * once; a rejection is compared by its message.
   */
  private fun Promise.settled(): Any? = outcomes.single().let { if (it is CodedException) it.message else it }

  private fun Promise.settledLater() = also { host.advance() }.settled()

  private fun Promise.signedIn() = settledLater() as Map<*, *>

  @Test
  fun isAvailableWithClientId() = assertEquals(true, host.call("isAvailableAsync").settled())

  @Test
  fun authorizeResolvesIdTokenAndRejectsSecondCall() {
    val promise = authorize("n".repeat(128))
    assertEquals("Google authentication is already in progress", authorize().settled())
    // Decodes the token's middle, base64url part, which holds its claims.
    val claims = String(Base64.getUrlDecoder().decode((promise.signedIn()["idToken"] as String).split(".")[1]))
    assertEquals("""{"sub":"a@example.com","aud":"1234-abc.apps.googleusercontent.com","nonce":"${"n".repeat(128)}"}""", claims)
  }

  @Test
  fun signInSurvivesActivityRecreationAndKeepsPromptOnSameActivity() {
    val promise = authorize()
    // Idling with zero lets the request reach the sheet before the activity is recreated.
    host.advance(0)
    host.activity.recreate()
    promise.signedIn()
    val again = authorize()
    // Pausing and resuming halfway through the sheet delay must not restart the prompt, because
    // the promise is read with no further idling.
    host.advance(AccountSheetProvider.SHEET_DELAY_MS / 2)
    host.activity.pause().resume()
    host.advance(AccountSheetProvider.SHEET_DELAY_MS / 2)
    again.settled() as Map<*, *>
  }

  @Test
  fun lateAnswerOfDestroyedActivityIsIgnored() {
    val promise = authorize()
    host.advance(AccountSheetProvider.SHEET_DELAY_MS - 1)
    // Runs the next queued task. The sheet reads answer when a request starts, so the cancellation
    // can only come from a request made after recreation, not from the old activity's answer.
    shadowOf(Looper.getMainLooper()).runOneTask()
    AccountSheetProvider.answer = "dismiss"
    host.activity.recreate()
    assertEquals(cancelled, promise.settledLater())
  }

  @Test
  fun teardownRejectsRunningSignInAsCancelled() {
    val promise = authorize()
    host.advance(0)
    host.appContext.onDestroy()
    // Read without idling: teardown rejects the running sign-in at once.
    assertEquals(cancelled, promise.settled())
  }

  @Test
  fun clearStateForgetsAccountAndIgnoresFailure() {
    authorize().signedIn()
    assertEquals("a@example.com", AccountSheetProvider.signedIn)
    assertEquals(null, host.call("clearStateAsync").settled())
    assertEquals(null, AccountSheetProvider.signedIn)
    host.activity.pause().stop().destroy()
    assertEquals(null, host.call("clearStateAsync").settled())
    // With the activity destroyed, clearing still resolves but authorize rejects.
    assertEquals("The app has no current activity", authorize().settledLater())
  }

  @Test
  fun nonceOutsideBoundsIsRejectedBeforeAnyPrompt() {
    assertEquals(unsupported, authorize("n".repeat(42)).settled())
    assertEquals(unsupported, authorize("n".repeat(129)).settled())
    authorize().signedIn()
  }

  @Test
  fun blankClientIdIsNotConfigured() {
    RuntimeEnvironment.setQualifiers("fr")
    assertEquals(false, host.call("isAvailableAsync").settled())
    assertEquals("Google authentication is not configured", authorize().settled())
  }

  @Test
  fun credentialOutcomesMapToCodedExceptions() {
    val none = "No Google credential is available"
    val failed = "Google authentication failed"
    // A password credential counts as unsupported, the same message a bad nonce gets.
    for ((answer, message) in mapOf("dismiss" to cancelled, "none" to none, "fail" to failed, "password" to unsupported)) {
      AccountSheetProvider.answer = answer
      assertEquals(message, authorize().settledLater())
    }
  }

  @Test
  fun watchdogRejectsAfterThirtySeconds() {
    AccountSheetProvider.answer = "silent"
    val promise = authorize()
    // The silent sheet never answers, so only the watchdog can settle the promise, exactly at its
    // deadline.
    host.advance(GOOGLE_AUTH_WATCHDOG_MS - 1)
    assertEquals(0, promise.outcomes.size)
    host.advance(1)
    assertEquals("Google authentication timed out", promise.settled())
  }
}
