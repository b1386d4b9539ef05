/*
 * Stand-in for the Google account provider that answers Credential Manager on the device (a
 * sign-in service, not rebuilt). On Android 14 and later androidx.credentials hands requests to
 * the platform's android.credentials.CredentialManager; under Robolectric this shadow of it takes
 * them, registered in robolectric.properties. It answers a Google ID-token request with a
 * credential for the local account that the setting globalflix.google.account names (an e-mail
 * address); with no account set there is no credential. An interactive request authorises the
 * account for later silent requests (filterByAuthorizedAccounts), and clearing the credential
 * state withdraws that. The ID token is an unsigned JWT carrying sub, email and name.
 */
package stubs.credentials

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class LocalGoogleAccountProvider {

    companion object {
        const val ACCOUNT_SETTING = "globalflix.google.account"
        private val authorizedAccounts = mutableSetOf<String>()
        private const val SUBTYPE_KEY = GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE

        /** Forgets every authorisation, as on a new device. */
        fun reset() = synchronized(authorizedAccounts) { authorizedAccounts.clear() }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = System.getProperty(ACCOUNT_SETTING)?.trim().orEmpty()
        val option = request.credentialOptions
            .firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.credentialRetrievalData
        val silent = option != null &&
            option.getString(SUBTYPE_KEY) != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL &&
            GetGoogleIdOption.createFrom(option).filterByAuthorizedAccounts
        val allowed = account.isNotEmpty() && option != null &&
            (!silent || synchronized(authorizedAccounts) { account in authorizedAccounts })
        if (!allowed) {
            val error = GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account available")
            executor.execute { callback.onError(error) }
            return
        }
        synchronized(authorizedAccounts) { authorizedAccounts += account }
        val name = account.substringBefore('@')
        val credential = GoogleIdTokenCredential.Builder()
            .setId(account)
            .setIdToken(idToken(account, name))
            .setDisplayName(name)
            .build()
        val response = GetCredentialResponse(Credential(credential.type, credential.data))
        executor.execute { callback.onResult(response) }
    }

    @Implementation
    protected fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        synchronized(authorizedAccounts) { authorizedAccounts.clear() }
        executor.execute { callback.onResult(null) }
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
}
