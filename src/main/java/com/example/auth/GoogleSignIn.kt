/*
 * Google sign-in through Credential Manager, handed on to Firebase Auth: the auth-state flow that
 * MainActivity keys its view model on, the quiet sign-in at start, the interactive sign-in that
 * AuthModal runs, and sign-out. The OAuth web client id is read from the setting
 * globalflix.google.serverClientId.
 */
package com.example.auth

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private const val TAG = "GoogleSignIn"

private val serverClientId: String
    get() = System.getProperty("globalflix.google.serverClientId") ?: "globalflix-web-client"

/** The signed-in user now and after every sign-in or sign-out. */
fun FirebaseAuth.authStateFlow(): Flow<FirebaseUser?> = callbackFlow {
    val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
    addAuthStateListener(listener)
    awaitClose { removeAuthStateListener(listener) }
}

/** Asks for the credential, then signs its Google ID token into Firebase Auth. */
private suspend fun signInWith(context: Context, credentialManager: CredentialManager, option: CredentialOption): FirebaseUser? {
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val credential = credentialManager.getCredential(context, request).credential
    val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
    return Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user
}

/** At start, signs in an already-authorised Google account without UI; anything else stays a guest. */
fun attemptAutoSignIn(context: Context, credentialManager: CredentialManager, scope: CoroutineScope) {
    if (Firebase.auth.currentUser != null) return
    scope.launch {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(true)
            .setAutoSelectEnabled(true)
            .setServerClientId(serverClientId)
            .build()
        runCatching { signInWith(context, credentialManager, option) }
            .onFailure { Log.i(TAG, "No automatic sign-in: ${it.message}") }
    }
}

/** The interactive "Sign in with Google" request; failures reach the caller. */
suspend fun signInWithGoogle(context: Context, credentialManager: CredentialManager): FirebaseUser? =
    signInWith(context, credentialManager, GetSignInWithGoogleOption.Builder(serverClientId).build())

/** Signs out of Firebase Auth and clears the Credential Manager state. */
fun signOut(credentialManager: CredentialManager, scope: CoroutineScope) {
    Firebase.auth.signOut()
    scope.launch {
        runCatching { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
            .onFailure { Log.w(TAG, "Could not clear credential state: ${it.message}") }
    }
}
