/*
 * Stand-in for the Google account provider behind Credential Manager (a sign-in service, not
 * rebuilt). Registered in the manifest under androidx.credentials.CREDENTIAL_PROVIDER_KEY, it
 * answers a Google ID-token request with a credential for the local account that the setting
 * globalflix.google.account names (an e-mail address); with no account set there is no credential.
 * An interactive request authorises the account for later silent requests, and clearing the
 * credential state withdraws that, so only a silent request after an interactive sign-in gets a
 * credential without UI. The ID token is an unsigned JWT carrying sub, email and name.
 */
package stubs.credentials

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.concurrent.Executor
import org.json.JSONObject

class LocalGoogleAccountProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    companion object {
        const val ACCOUNT_SETTING = "globalflix.google.account"
        private val authorizedAccounts = mutableSetOf<String>()
    }

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = System.getProperty(ACCOUNT_SETTING)?.trim().orEmpty()
        val option = request.credentialOptions.firstOrNull { it is GetGoogleIdOption || it is GetSignInWithGoogleOption }
        val silent = option is GetGoogleIdOption && option.filterByAuthorizedAccounts
        val allowed = account.isNotEmpty() && option != null && (!silent || account in authorizedAccounts)
        if (!allowed) {
            executor.execute { callback.onError(NoCredentialException("No Google account available")) }
            return
        }
        synchronized(authorizedAccounts) { authorizedAccounts += account }
        val name = account.substringBefore('@')
        val credential = GoogleIdTokenCredential.Builder()
            .setId(account)
            .setIdToken(idToken(account, name))
            .setDisplayName(name)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    private fun idToken(account: String, name: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(account.lowercase().toByteArray())
        val sub = digest.take(10).joinToString("") { "%02x".format(it) }
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject().put("sub", sub).put("email", account).put("name", name)
        return "${encode(header)}.${encode(payload)}."
    }

    private fun encode(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        synchronized(authorizedAccounts) { authorizedAccounts.clear() }
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not supported")) }
    }
}
