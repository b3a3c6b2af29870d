/*
 * Encrypts a recovery key with an AES-GCM key kept in the Android Keystore and writes it through
 * AtomicFile, so a commit replaces the whole record at once. save, load and clear all synchronize
 * on the object atomicRecordLock returns for the file. key() fetches the Keystore entry for an
 * alias derived from the account id, or generates it on first use. clear removes both the file and
 * the entry, so the next save makes a new key. Plaintext and ciphertext buffers are zeroed in
 * finally blocks.
 */
package ru.garsanor.messenger.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class RecoveryKeyVault(
    private val file: File,
    accountId: String,
) {
    private val atomicFile = AtomicFile(file)
    /**
     * Only the first 32 hex characters of the SHA-256 of the account id are kept, so each account
     * gets its own entry and the raw id never appears in the alias.
     */
    private val alias = "garsanor.recovery.${sha256Hex(accountId.toByteArray()).take(32)}"

    // Stored record layout: IV followed by the GCM ciphertext.
    fun save(recoveryKey: String): Unit = synchronized(atomicRecordLock(file)) {
        val plaintext = recoveryKey.toByteArray()
        var encrypted: ByteArray? = null
        try {
            // No IV is passed: the key requires randomized encryption, so the provider picks one
            // and cipher.iv reads it back. load expects it to be IV_BYTES long.
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
            encrypted = cipher.doFinal(plaintext)
            file.parentFile?.mkdirs()
            val stream = atomicFile.startWrite()
            try {
                stream.write(cipher.iv)
                stream.write(encrypted)
                // Flushes the bytes to disk before finishWrite moves the new file into place.
                stream.fd.sync()
                atomicFile.finishWrite(stream)
            } catch (error: Throwable) {
                // runCatching keeps a cleanup error from hiding the original error, which is
                // rethrown next.
                runCatching { atomicFile.failWrite(stream) }
                throw error
            }
            // Runs before the finally block, while encrypted still holds the bytes that were
            // written.
            verifyAtomicEncryptedWrite(file, atomicFile::openRead, cipher.iv, encrypted)
        } finally {
            // encrypted is nullable, so this block still works when encryption threw before it was
            // assigned.
            encrypted?.fill(0)
            plaintext.fill(0)
        }
    }

    fun load(): String? = synchronized(atomicRecordLock(file)) {
        val bytes = readAtomicRecordBytes(file, atomicFile::openRead) ?: return null
        try {
            // A valid record is 12 IV bytes + n key bytes + 16 tag bytes; a record of 12 bytes or
            // fewer fails here.
            require(bytes.size > IV_BYTES) { "Повреждён временный recovery key" }
            val iv = bytes.copyOfRange(0, IV_BYTES)
            val encrypted = bytes.copyOfRange(IV_BYTES, bytes.size)
            val plaintext = try {
                Cipher.getInstance(TRANSFORMATION).apply {
                    // doFinal checks the 128-bit tag, so a changed record, or one written under a
                    // key that has since been regenerated, throws instead of returning bytes.
                    init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
                }.doFinal(encrypted)
            } finally {
                iv.fill(0)
                encrypted.fill(0)
            }
            try {
                // String(ByteArray) and toByteArray() in save both use Kotlin's UTF-8 default.
                return String(plaintext)
            } finally {
                plaintext.fill(0)
            }
        } finally {
            bytes.fill(0)
        }
    }

    fun clear(): Unit = synchronized(atomicRecordLock(file)) {
        atomicFile.delete()
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            if (containsAlias(alias)) deleteEntry(alias)
        }
    }

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        return KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                // The key only allows GCM without padding and randomized encryption, so callers
                // cannot choose the IV when encrypting.
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build(),
                )
            }
            .generateKey()
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
        const val IV_BYTES = 12
    }
}

private fun sha256Hex(input: ByteArray): String {
    // `and 0xff` stops negative bytes from sign-extending: -1 becomes "ff", not "ffffffff". The
    // 32-byte digest gives 64 hex characters.
    return MessageDigest.getInstance("SHA-256").digest(input).joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
