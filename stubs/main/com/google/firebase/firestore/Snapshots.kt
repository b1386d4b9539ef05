// Stand-in for the `snapshots()` extension of com.google.firebase.firestore, written for this project
// (the real Firebase SDK is not available here). Emits the query result now and after every write
// to the collection, for as long as the flow is collected.
package com.google.firebase.firestore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Query.snapshots(): Flow<QuerySnapshot> =
    firestore.documentsOf(collectionPath).map { docs -> snapshotOf(docs) }
