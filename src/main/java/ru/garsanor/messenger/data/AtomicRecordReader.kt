/*
 * Serializes access to each file through one shared lock object per resolved path. It reads record
 * bytes under that lock and checks that a freshly written IV plus ciphertext matches what is
 * stored on disk.
 */
package ru.garsanor.messenger.data

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Entries are never removed, so each distinct path keeps its lock for the life of the process.
 */
private val protectedFileLocks = ConcurrentHashMap<String, Any>()

fun atomicRecordLock(file: File): Any {
    val key = try {
        file.canonicalPath
    } catch (_: IOException) {
        // Fallback key when canonical resolution fails, so a lock is still returned.
        file.absoluteFile.normalize().path
    }
    return protectedFileLocks.computeIfAbsent(key) { Any() }
}

fun <T> withAtomicRecordLock(file: File, action: () -> T): T = synchronized(atomicRecordLock(file), action)

fun readAtomicRecordBytes(file: File, openRead: () -> FileInputStream): ByteArray? = synchronized(atomicRecordLock(file)) {
    try {
        openRead().use { it.readBytes() }
    } catch (error: FileNotFoundException) {
        // The missing file counts as "no record" only when neither it nor its .bak sibling exists;
        // otherwise the error is rethrown.
        if (file.exists() || File(file.path + ".bak").exists()) throw error
        null
    }
}

fun verifyAtomicEncryptedWrite(
    file: File,
    openRead: () -> FileInputStream,
    iv: ByteArray,
    encrypted: ByteArray,
) {
    val persisted = readAtomicRecordBytes(file, openRead)
        ?: throw IOException("Не удалось сохранить защищённые данные на устройстве. Повтори попытку.")
    val expected = iv + encrypted
    try {
        // Constant-time comparison; both buffers are zeroed in the finally block even when the
        // mismatch throws.
        if (!MessageDigest.isEqual(expected, persisted)) {
            throw IOException("Не удалось подтвердить сохранение защищённых данных. Повтори попытку.")
        }
    } finally {
        persisted.fill(0)
        expected.fill(0)
    }
}
