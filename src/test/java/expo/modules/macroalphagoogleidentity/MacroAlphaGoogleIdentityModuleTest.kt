package expo.modules.macroalphagoogleidentity

import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialUnknownException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.macroalphagoogleidentity.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import signin.AccountSheetProvider
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MacroAlphaGoogleIdentityModuleTest {
  private val host = Host()
  private val cancelled = "Google authentication was cancelled"
  private val unsupported = "Google returned an unsupported credential"

  private fun authorize(nonce: String = "n".repeat(43)) = host.call("authorizeAsync", nonce)

  private fun Promise.settled(): Any? = outcomes.single().let { if (it is CodedException) it.message else it }

  private fun Promise.signedIn() = also { host.advance() }.settled() as Map<*, *>

  private fun attempt() = GoogleAttempt(GetCredentialRequest(listOf(GetSignInWithGoogleOption.Builder("id").build())), Promise())

  @Test
  fun isAvailableWithClientId() = assertEquals(true, host.call("isAvailableAsync").settled())

  @Test
  fun authorizeResolvesIdTokenAndRejectsSecondCall() {
    val promise = authorize("n".repeat(128))
    assertEquals("Google authentication is already in progress", authorize().settled())
    val claims = String(Base64.getUrlDecoder().decode((promise.signedIn()["idToken"] as String).split(".")[1]))
    assertEquals("""{"sub":"a@example.com","aud":"1234-abc.apps.googleusercontent.com","nonce":"${"n".repeat(128)}"}""", claims)
  }

  @Test
  fun signInSurvivesActivityRecreationAndKeepsPromptOnSameActivity() {
    val promise = authorize()
    host.advance(0)
    host.activity.recreate()
    promise.signedIn()
    val again = authorize()
    host.advance(AccountSheetProvider.SHEET_DELAY_MS / 2)
    host.activity.pause().resume()
    host.advance(AccountSheetProvider.SHEET_DELAY_MS / 2)
    again.settled() as Map<*, *>
  }

  @Test
  fun teardownRejectsRunningSignInAsCancelled() {
    val promise = authorize()
    host.advance(0)
    host.appContext.onDestroy()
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
    AccountSheetProvider.answer = "dismiss"
    assertEquals(cancelled, authorize().also { host.advance() }.settled())
    AccountSheetProvider.answer = "none"
    assertEquals("No Google credential is available", authorize().also { host.advance() }.settled())
    val blank = GoogleIdTokenCredential.Builder().setId("a").setIdToken(" ").build()
    for (credential in listOf(PasswordCredential("a", "b"), blank)) {
      val attempt = attempt()
      host.module.resolveCredential(attempt, GetCredentialResponse(credential))
      assertEquals(unsupported, attempt.promise.settled())
    }
    val other = attempt()
    host.module.rejectCredential(other, GetCredentialUnknownException())
    host.module.reject(other, GoogleAuthorizationTimedOutException())
    assertEquals("Google authentication failed", other.promise.settled())
  }

  @Test
  fun watchdogRejectsAfterThirtySeconds() {
    AccountSheetProvider.answer = "silent"
    val promise = authorize()
    host.advance(GOOGLE_AUTH_WATCHDOG_MS - 1)
    assertEquals(0, promise.outcomes.size)
    host.advance(1)
    assertEquals("Google authentication timed out", promise.settled())
  }
}
