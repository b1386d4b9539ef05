// Stand-in for com.google.firebase.auth.FirebaseAuth, written for this project (the real Firebase
// SDK is not available here). One instance per process keeps the signed-in user in memory. Signing
// in with a Google credential decodes the ID token (a JWT) locally: its payload gives the uid
// ("sub"), "email", "name" and "picture". Auth-state listeners are called when added and after
// every sign-in and sign-out, on the calling thread.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val user = try {
            userFromIdToken(credential.idToken)
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed: ${e.message}", e))
        }
        currentUser = user
        notifyListeners()
        return Tasks.forResult(SignedInResult(user))
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        for (listener in listeners) listener.onAuthStateChanged(this)
    }

    /** Test hook: signs out and drops every listener. */
    internal fun resetForTests() {
        listeners.clear()
        currentUser = null
    }

    private fun userFromIdToken(idToken: String?): FirebaseUser {
        require(!idToken.isNullOrBlank()) { "missing ID token" }
        val parts = idToken.split('.')
        require(parts.size == 3) { "ID token is not a JWT" }
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8))
        val uid = payload.optString("sub")
        require(uid.isNotBlank()) { "ID token has no subject" }
        fun text(key: String): String? = if (payload.isNull(key)) null else payload.optString(key).ifBlank { null }
        return FirebaseUser(
            uid = uid,
            displayName = text("name"),
            email = text("email"),
            photoUrl = text("picture")?.let(Uri::parse),
        )
    }

    companion object {
        private val sharedInstance by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = sharedInstance
    }
}
