/*
 * The sign-in dialog that the navbar opens: one "Sign in with Google" action that runs the
 * interactive Credential Manager request and signs the token into Firebase Auth, closing on
 * success and showing the error on failure, and a close control.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.credentials.CredentialManager
import com.example.auth.signInWithGoogle
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SubtleBorder
import kotlinx.coroutines.launch

/**
 * The sign-in dialog. onDismiss runs when the Dialog asks to be dismissed (a back press or a tap
 * outside the dialog). onClose runs from the close icon and also after a sign-in attempt that does
 * not throw. The caller can therefore treat the two exits differently.
 */
@Composable
fun AuthModal(onDismiss: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the context, so a new context gets a new CredentialManager, while recompositions
    // reuse the existing one.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // Both values are remembered only while the dialog is in composition, so reopening it starts
    // with no spinner and no error. isSigningIn both disables the button and swaps its label for a
    // spinner. error holds the message from the last failed attempt, and null hides the error
    // text.
    var isSigningIn by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .testTag("auth_modal")
                .background(DeepCharcoal, RoundedCornerShape(12.dp))
                .border(1.dp, SubtleBorder, RoundedCornerShape(12.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Sign in",
                    color = PureWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onClose, modifier = Modifier.testTag("auth_close")) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = MutedSilver)
                }
            }
            Text("Sync your watchlist and resume progress across devices.", color = MutedSilver, fontSize = 14.sp)
            Button(
                onClick = {
                    isSigningIn = true
                    error = null
                    scope.launch {
                        // Any exception from the request, including the user cancelling the
                        // account picker, becomes the error text. A call that returns, even with a
                        // null user, counts as success and closes the dialog.
                        runCatching { signInWithGoogle(context, credentialManager) }
                            .onSuccess { onClose() }
                            .onFailure { error = it.message ?: "Sign-in failed" }
                        // This reset runs after either outcome, so the button becomes usable again
                        // for a retry. The old error is cleared only when the next attempt starts.
                        isSigningIn = false
                    }
                },
                enabled = !isSigningIn,
                colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed, contentColor = PureWhite),
                modifier = Modifier.fillMaxWidth().testTag("auth_google")
            ) {
                if (isSigningIn) {
                    CircularProgressIndicator(color = PureWhite, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                } else {
                    Text("Sign in with Google", fontWeight = FontWeight.SemiBold)
                }
            }
            // Shown only while a failure message is held. "Sign-in failed" stands in for
            // exceptions that carry no message.
            error?.let {
                Text(it, color = CrimsonRed, fontSize = 13.sp, modifier = Modifier.testTag("auth_error"))
            }
        }
    }
}
