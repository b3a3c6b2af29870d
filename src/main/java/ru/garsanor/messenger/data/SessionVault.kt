/*
 * Keeps one Matrix session as an AES-GCM encrypted record in a file, with the key held in the
 * Android keystore under a fixed alias. save writes the session fields and an optional store id as
 * UTF strings, encrypts them, and writes the IV and then the ciphertext through AtomicFile. load
 * and loadStoredSession decrypt the record and read the fields back in the same order. Public
 * calls lock on atomicRecordLock(file), so the unlocked helpers must only run under that lock.
 */
package ru.garsanor.messenger.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion

class SessionVault(private val file: File) {
  private val alias = "garsanor.matrix.session.v1"
  private val transformation = "AES/GCM/NoPadding"
  private val atomicFile = AtomicFile(file)

  /**
   * A non-null storeId must be a canonical UUID string, or require throws before anything is
   * written.
   */
  fun save(session: Session, storeId: String? = null) = synchronized(atomicRecordLock(file)) {
    requireValidStoreId(storeId)
    saveUnlocked(session, storeId)
  }

  private fun saveUnlocked(session: Session, storeId: String?) {
    val output = ZeroingByteArrayOutputStream()
    // This field order is the record format, and loadUnlocked reads the fields in the same order.
    // A null refresh token, oauth data or store id is written as an empty string.
    val plaintext = output.use {
      DataOutputStream(it).use { stream ->
        stream.writeUTF(session.accessToken)
        stream.writeUTF(session.refreshToken.orEmpty())
        stream.writeUTF(session.userId)
        stream.writeUTF(session.deviceId)
        stream.writeUTF(session.homeserverUrl)
        stream.writeUTF(session.oauthData.orEmpty())
        stream.writeUTF(session.slidingSyncVersion.name)
        stream.writeUTF(storeId.orEmpty())
      }
      it.toByteArray()
    }
    try {
      val cipher = Cipher.getInstance(transformation)
      // No IV is passed, so the cipher generates a fresh one, which is read back through
      // cipher.iv.
      cipher.init(Cipher.ENCRYPT_MODE, key())
      val ciphertext = cipher.doFinal(plaintext)
      try {
        file.parentFile?.mkdirs()
        val stream = atomicFile.startWrite()
        try {
          stream.write(cipher.iv)
          stream.write(ciphertext)
          // The sync flushes the new data before finishWrite commits it. On any error, failWrite
          // discards the partial write and the error is rethrown.
          stream.fd.sync()
          atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
          runCatching { atomicFile.failWrite(stream) }
          throw error
        }
        verifyAtomicEncryptedWrite(file, atomicFile::openRead, cipher.iv, ciphertext)
      } finally {
        ciphertext.fill(0)
      }
    } finally {
      // The buffers are zeroed even when encryption or writing throws. wipe also clears the
      // stream's internal array, which toByteArray copied.
      plaintext.fill(0)
      output.wipe()
    }
  }

  fun load(): Session? = synchronized(atomicRecordLock(file)) {
    loadUnlocked()?.session
  }

  fun loadStoredSession(): StoredMatrixSession? = synchronized(atomicRecordLock(file)) {
    loadUnlocked()
  }

  private fun loadUnlocked(): StoredMatrixSession? {
    val encrypted = readAtomicRecordBytes(file, atomicFile::openRead) ?: return null
    // Stored layout: 12-byte GCM IV followed by the ciphertext.
    require(encrypted.size > 12) { "Повреждена сохранённая сессия" }
    val iv = encrypted.copyOfRange(0, 12)
    val ciphertext = encrypted.copyOfRange(12, encrypted.size)
    val cipher = Cipher.getInstance(transformation)
    // The GCM tag is 128 bits, so a wrong key or altered bytes make doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
    val plaintext = cipher.doFinal(ciphertext)
    ciphertext.fill(0)
    try {
      // Blank values load as null. A blank or NONE sync version loads as NATIVE, so a session
      // saved with NONE is not returned unchanged. A record that ends before the store id field
      // yields a null storeId.
      DataInputStream(ByteArrayInputStream(plaintext)).use { stream ->
        return StoredMatrixSession(
          Session(
            accessToken = stream.readUTF(),
            refreshToken = stream.readUTF().takeIf { it.isNotBlank() },
            userId = stream.readUTF(),
            deviceId = stream.readUTF(),
            homeserverUrl = stream.readUTF(),
            oauthData = stream.readUTF().takeIf { it.isNotBlank() },
            slidingSyncVersion = stream.readUTF()
              .ifBlank { SlidingSyncVersion.NONE.name }
              .let(SlidingSyncVersion::valueOf)
              .let { version ->
                if (version == SlidingSyncVersion.NONE) SlidingSyncVersion.NATIVE else version
              },
          ),
          storeId = if (stream.available() == 0) null else stream.readUTF().takeIf { it.isNotBlank() }
        ).also { requireValidStoreId(it.storeId) }.also {
          // Any bytes left after the last field reject the record.
          require(stream.available() == 0) { "Неизвестный формат сохранённого сеанса." }
        }
      }
    } finally {
      plaintext.fill(0)
      encrypted.fill(0)
    }
  }

  private fun requireValidStoreId(storeId: String?) {
    // UUID.fromString accepts non-canonical text such as uppercase hex, which toString lowercases.
    // The string comparison therefore rejects such values.
    require(storeId == null || runCatching { UUID.fromString(storeId).toString() == storeId }.getOrDefault(false)) {
      "Повреждена привязка криптохранилища сеанса."
    }
  }

  fun clear() = synchronized(atomicRecordLock(file)) {
    clearUnlocked()
  }

  private fun clearUnlocked() {
    // Deleting the key as well makes any copy of the old record undecryptable.
    atomicFile.delete()
    KeyStore.getInstance("AndroidKeyStore").run {
      load(null)
      if (containsAlias(alias)) deleteEntry(alias)
    }
  }

  private fun key(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)
    // The key is created on first use when the alias holds no secret key.
    val existing = keyStore.getKey(alias, null)
    if (existing is SecretKey) return existing

    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build(),
    )
    return generator.generateKey()
  }

  private class ZeroingByteArrayOutputStream : ByteArrayOutputStream() {
    /**
     * Fills the whole internal buffer, including unused capacity.
     */
    fun wipe() = buf.fill(0)
  }
}
