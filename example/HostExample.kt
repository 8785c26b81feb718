/*
 * Runs the Google identity module inside Robolectric as a demo driven by -D properties. Host wires
 * an app context, the module and a resumed activity to AccountSheetProvider. run() starts the
 * calls and idles the main looper so they reach the sheet, can recreate the activity or tear the
 * context down, then idles past the watchdog and prints each promise's outcomes.
 */
package expo.modules.macroalphagoogleidentity.example

import android.app.Activity
import android.content.Context
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.macroalphagoogleidentity.GOOGLE_AUTH_WATCHDOG_MS
import expo.modules.macroalphagoogleidentity.MacroAlphaGoogleIdentityModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import signin.AccountSheetProvider
import java.time.Duration

/** The host app; with no credential service on the device, androidx reaches the sign-in stand-in. */
class Host(answer: String = "a@example.com") {
  /**
   * Runs before the property initializers below, so the credential service is off and the sheet's
   * answer is set before any module or activity exists.
   */
  init {
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    AccountSheetProvider.answer = answer
  }

  val appContext = AppContext(RuntimeEnvironment.getApplication()).apply { registerModule(MacroAlphaGoogleIdentityModule()) }
  /**
   * Declared after appContext, so its lifecycle callback already listens when setup() resumes the
   * activity and sets currentActivity.
   */
  val activity = Robolectric.buildActivity(Activity::class.java).setup()

  fun call(function: String, vararg args: Any?) = appContext.callFunction("MacroAlphaGoogleIdentity", function, *args)

  /** By default, until every call has settled. */
  fun advance(millis: Long = GOOGLE_AUTH_WATCHDOG_MS + 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** The start; its -D input is in the README. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private fun show(call: String, promise: Promise) = println(
    "$call -> " + promise.outcomes.joinToString { if (it is CodedException) "rejected: ${it.message}" else "resolved $it" }
  )

  @Test
  fun run() {
    val host = Host(System.getProperty("answer", "a@example.com"))
    System.getProperty("qualifiers")?.let(RuntimeEnvironment::setQualifiers)
    show("isAvailableAsync()", host.call("isAvailableAsync"))
    val teardown = System.getProperty("teardown") != null
    // An absent property splits into one empty nonce, so by default there is a single authorize
    // call, which the length check rejects.
    val nonces = System.getProperty("nonce", "").split(",")
    val promises = nonces.map { host.call("authorizeAsync", it) }
    host.advance(0)
    if (System.getProperty("recreate") != null) host.activity.recreate()
    if (teardown) host.appContext.onDestroy()
    host.advance()
    nonces.zip(promises).forEach { (nonce, promise) -> show("authorizeAsync($nonce)", promise) }
    println("sign-in stand-in remembers: ${AccountSheetProvider.signedIn}")
    // Teardown empties the module map, so clearStateAsync would find no module.
    if (teardown) return
    show("clearStateAsync()", host.call("clearStateAsync"))
    println("sign-in stand-in remembers: ${AccountSheetProvider.signedIn}")
  }
}
