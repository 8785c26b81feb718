// Stand-in for Google's sign-in service behind Credential Manager: a credential provider that answers
// a moment after the request, as a person at the account sheet would.
package signin

import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.Executor

class AccountSheetProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
  companion object {
    /** An account, `none` (no account on the device), `dismiss`, `silent`, `fail` or `password`. */
    var answer = "silent"
    var signedIn: String? = null
    const val SHEET_DELAY_MS = 1_000L
  }

  /**
   * Always reports availability, where the Play services provider first checks that Google Play
   * services is on the device.
   */
  override fun isAvailableOnDevice() = true

  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
  ) {
    val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().single()
    val account = answer
    if (account == "silent") return
    Handler(Looper.getMainLooper()).postDelayed({
      if (cancellationSignal?.isCanceled == true) return@postDelayed
      executor.execute {
        when (account) {
          "none" -> callback.onError(NoCredentialException())
          "dismiss" -> callback.onError(GetCredentialCancellationException())
          "fail" -> callback.onError(GetCredentialUnknownException())
          "password" -> callback.onResult(GetCredentialResponse(PasswordCredential("a@example.com", "secret")))
          else -> {
            signedIn = account
            val claims = mapOf("sub" to account, "aud" to option.serverClientId, "nonce" to option.nonce)
            val credential = GoogleIdTokenCredential.Builder().setId(account).setIdToken(unsignedJwt(claims)).build()
            callback.onResult(GetCredentialResponse(credential))
          }
        }
      }
    }, SHEET_DELAY_MS)
  }

  /**
   * Builds a token with alg none, an empty signature part and only the sub, aud and nonce claims;
   * Google's ID tokens are signed and also carry iss, iat and exp.
   */
  private fun unsignedJwt(claims: Map<String, String?>) = listOf(mapOf("alg" to "none"), claims)
    .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(JSONObject(it).toString().toByteArray()) }

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>
  ) {
    signedIn = null
    executor.execute { callback.onResult(null) }
  }

  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
  ) {}
}
