/*
 * Pairs a Matrix session with its optional crypto-store id.
 */
package ru.garsanor.messenger.data

import org.matrix.rustcomponents.sdk.Session

class StoredMatrixSession(val session: Session, val storeId: String?)
