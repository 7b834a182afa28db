/*
 * Packs a notebook manifest and its media files into a zip, then stores that zip behind an 8-byte
 * magic and a mode byte, either as plain bytes or as AES-GCM frames under a key derived from the
 * password. write builds the zip in a temporary file in cache and then streams it to dest. read
 * turns the archive back into a temporary zip inside stage, then unpacks every entry into stage,
 * checking names, counts, sizes and CRCs. Both directions share key and cipher, so the salt, frame
 * layout and nonce scheme must stay the same on each side. Each method deletes its temporary file
 * in a finally block.
 */
package ru.taltenix.twa

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object NotebookArchive {
    private val magic = "ZNBOOK01".toByteArray(Charsets.US_ASCII)
    /**
     * Allows only 36 hex digits or hyphens plus an optional lowercase extension, so a name can
     * hold no slash and no "..". Entries therefore always land directly inside root or stage.
     */
    val mediaName = Regex("[0-9a-f-]{36}(?:\\.[a-z0-9]{1,10})?")
    private const val frame = 64 * 1024
    /**
     * 8 GiB cap on decoded and unpacked bytes.
     */
    private const val maxExpanded = 8L * 1024 * 1024 * 1024

    fun write(root: File, manifest: String, files: List<String>, password: String, cache: File, dest: OutputStream) {
        val temporary = File.createTempFile("notes-", ".zip", cache)
        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(temporary))).use { zip ->
                zip.putNextEntry(ZipEntry("book.json"))
                zip.write(manifest.toByteArray())
                zip.closeEntry()
                // distinct keeps the same name from being added twice, since ZipOutputStream
                // rejects duplicate entries.
                files.distinct().forEach {
                    require(mediaName.matches(it))
                    zip.putNextEntry(ZipEntry(it))
                    File(root, it).inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            DataOutputStream(BufferedOutputStream(dest)).use { out ->
                out.write(magic); out.writeByte(if (password.isEmpty()) 0 else 1)
                temporary.inputStream().use { input ->
                    if (password.isEmpty()) input.copyTo(out) else {
                        val salt = ByteArray(16); SecureRandom().nextBytes(salt); out.write(salt)
                        // Frame index i is mixed into the nonce. Each frame is written as the
                        // plaintext length followed by the ciphertext with its 16-byte tag. A 100
                        // KiB zip gives frames 0 (65536 bytes) and 1 (36864 bytes), then an empty
                        // final frame 2.
                        val key = key(password, salt); val buffer = ByteArray(frame); var n: Int; var index = 0L
                        do {
                            n = input.read(buffer); val eof = n < 0
                            // At end of input an empty frame with the final flag is written, so
                            // read can tell a cut-off archive from a complete one.
                            val data = cipher(Cipher.ENCRYPT_MODE, key, index++, eof).doFinal(buffer, 0, if (eof) 0 else n)
                            out.writeInt(if (eof) 0 else n); out.write(data)
                        } while (!eof)
                    }
                }
            }
        } finally {
            temporary.delete()
        }
    }

    fun read(source: File, password: String, stage: File) {
        val temporary = File.createTempFile("notes-", ".zip", stage)
        try {
            DataInputStream(BufferedInputStream(source.inputStream())).use { input ->
                val prefix = ByteArray(magic.size); input.readFully(prefix)
                require(prefix.contentEquals(magic))
                temporary.outputStream().use { output ->
                    when (input.readUnsignedByte()) {
                        0 -> {
                            // Plain archives have no frame lengths, so the file length bounds the
                            // output instead.
                            require(source.length() <= maxExpanded)
                            input.copyTo(output)
                        }
                        1 -> {
                            require(password.isNotEmpty()) { "password" }
                            val salt = ByteArray(16); input.readFully(salt); val key = key(password, salt)
                            var index = 0L; var expanded = 0L
                            while (true) {
                                val size = input.readInt(); require(size in 0..frame)
                                expanded += size
                                require(expanded <= maxExpanded)
                                // Ciphertext is the plaintext length plus the 16-byte GCM tag.
                                val encrypted = ByteArray(size + 16); input.readFully(encrypted)
                                // doFinal throws on a wrong password, an altered or reordered
                                // frame, or a final flag that does not match the nonce.
                                output.write(cipher(Cipher.DECRYPT_MODE, key, index++, size == 0).doFinal(encrypted))
                                if (size == 0) break
                            }
                            // Any bytes after the final frame reject the archive.
                            require(input.read() == -1)
                        }
                        else -> error("Unsupported archive")
                    }
                }
            }
            ZipFile(temporary).use { zip ->
                var entries = 0; var expanded = 0L
                val zipEntries = zip.entries()
                while (zipEntries.hasMoreElements()) {
                    val entry = zipEntries.nextElement(); entries++
                    require(entries <= 100_000)
                    require(entry.name == "book.json" || mediaName.matches(entry.name))
                    // createNewFile fails if the file already exists, so a repeated or preexisting
                    // name cannot overwrite anything in stage.
                    val out = File(stage, entry.name); require(out.createNewFile())
                    zip.getInputStream(entry).use { input ->
                        out.outputStream().use { output ->
                            val buffer = ByteArray(frame); val crc = CRC32(); var size = 0L; var n: Int
                            while (input.read(buffer).also { n = it } >= 0) {
                                size += n; expanded += n
                                // book.json is also held to 64 MiB on its own.
                                require(expanded <= maxExpanded && (entry.name != "book.json" || size <= 64L * 1024 * 1024))
                                output.write(buffer, 0, n); crc.update(buffer, 0, n)
                            }
                            // The bytes actually read must agree with the size and CRC that the
                            // zip records for the entry.
                            require(size == entry.size && crc.value == entry.crc)
                        }
                    }
                }
            }
            require(File(stage, "book.json").isFile)
        } finally {
            temporary.delete()
        }
    }

    /**
     * Produces a 256-bit AES key by PBKDF2-HMAC-SHA256 with 160000 iterations. When the platform
     * lacks the factory, the catch branch derives the same single block by hand.
     */
    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, 160_000, 256)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } catch (e: NoSuchAlgorithmException) {
            // PBKDF2-HMAC-SHA256 computed by hand for the single 32-byte block.
            val hmac = Mac.getInstance("HmacSHA256")
            hmac.init(SecretKeySpec(password.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            var value = hmac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
            val result = value.clone()
            // Adds U2 through U160000 into result by XOR, each U being the HMAC of the one before
            // it.
            repeat(160_000 - 1) {
                value = hmac.doFinal(value)
                for (index in value.indices) result[index] = (result[index].toInt() xor value[index].toInt()).toByte()
            }
            return SecretKeySpec(result, "AES")
        } finally {
            // Clears the password copy held by the spec on both paths.
            spec.clearPassword()
        }
    }

    private fun cipher(mode: Int, key: SecretKeySpec, index: Long, eof: Boolean) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        // The 12-byte nonce is a 4-byte final flag followed by the 8-byte big-endian frame index;
        // final frame 2 gives 00000001 0000000000000002. The salt is fresh for each archive, so
        // the key changes too.
        init(mode, key, GCMParameterSpec(128, ByteBuffer.allocate(12).putInt(if (eof) 1 else 0).putLong(index).array()))
        updateAAD(magic)
    }
}
