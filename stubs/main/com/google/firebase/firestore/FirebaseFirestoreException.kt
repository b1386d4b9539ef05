// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException, written for this project (the real Firebase SDK is not
// available here). A Firestore failure with a status code.
package com.google.firebase.firestore

class FirebaseFirestoreException(
    message: String,
    val code: Code,
    cause: Throwable? = null,
) : Exception(message, cause) {

    enum class Code(val value: Int) {
        OK(0),
        CANCELLED(1),
        UNKNOWN(2),
        INVALID_ARGUMENT(3),
        DEADLINE_EXCEEDED(4),
        NOT_FOUND(5),
        ALREADY_EXISTS(6),
        PERMISSION_DENIED(7),
        RESOURCE_EXHAUSTED(8),
        FAILED_PRECONDITION(9),
        ABORTED(10),
        OUT_OF_RANGE(11),
        UNIMPLEMENTED(12),
        INTERNAL(13),
        UNAVAILABLE(14),
        DATA_LOSS(15),
        UNAUTHENTICATED(16),
    }
}
