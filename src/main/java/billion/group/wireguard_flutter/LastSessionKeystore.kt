/*
 * Keeps one JSON text, AES-GCM encrypted with a keystore key, in a private preferences entry: save
 * encrypts and commits it, load decrypts it or gives null, and clear drops the text but keeps the
 * key. Both save and load get the key through khoa, which creates it only when the instance was
 * opened with taoKhoa.
 */
package billion.group.wireguard_flutter

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The last session (a JSON text) kept encrypted with an AES key of the Android keystore, so the
 * system start can restore it without the app. [taoKhoa] lets a save create the key.
 */
class LastSessionKeystore private constructor(
    private val prefs: SharedPreferences,
    private val taoKhoa: Boolean,
) {
    companion object {
        private const val KHO = "AndroidKeyStore"
        private const val BI_DANH = "vr_phien_cuoi"
        private const val TEP = "vr_phien_cuoi"
        private const val KHOA_DU_LIEU = "phien"

        fun open(ctx: Context, taoKhoa: Boolean): LastSessionKeystore =
            LastSessionKeystore(ctx.applicationContext.getSharedPreferences(TEP, Context.MODE_PRIVATE), taoKhoa)
    }

    private fun khoa(): SecretKey? {
        val ks = KeyStore.getInstance(KHO).apply { load(null) }
        (ks.getKey(BI_DANH, null) as? SecretKey)?.let { return it }
        // With no key and no permission to create one, save returns false and load returns null.
        if (!taoKhoa) return null
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KHO)
        gen.init(
            KeyGenParameterSpec.Builder(BI_DANH, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        // The keystore picks the IV at each encryption, so save has to store the IV beside the
        // ciphertext.
        return gen.generateKey()
    }

    fun save(json: String): Boolean {
        val k = khoa() ?: return false
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, k) }
        // The stored layout is the 12-byte IV, then the ciphertext, then the GCM tag. A 10-byte
        // JSON gives 12 + 10 + 16 = 38 bytes before Base64.
        val ma = c.iv + c.doFinal(json.toByteArray(Charsets.UTF_8))
        return prefs.edit().putString(KHOA_DU_LIEU, Base64.encodeToString(ma, Base64.NO_WRAP)).commit()
    }

    /** The saved JSON, or null when none is saved or it cannot be read back. */
    fun load(): String? {
        val luu = prefs.getString(KHOA_DU_LIEU, null) ?: return null
        return try {
            val k = khoa() ?: return null
            val ma = Base64.decode(luu, Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // Any failure falls to the catch and gives null, such as a different key or altered
            // bytes failing the 128-bit tag check.
            c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, ma, 0, 12))
            String(c.doFinal(ma, 12, ma.size - 12), Charsets.UTF_8)
        } catch (_: Exception) { null }
    }

    fun clear(): Boolean = prefs.edit().remove(KHOA_DU_LIEU).commit()
}
