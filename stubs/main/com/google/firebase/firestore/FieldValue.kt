// Stand-in for com.google.firebase.firestore.FieldValue, written for this project (the real Firebase SDK is not
// available here). Only the server-timestamp sentinel, which
// becomes a Timestamp of the write time when a document is written.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {
    internal object ServerTimestampValue : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue
    }
}
