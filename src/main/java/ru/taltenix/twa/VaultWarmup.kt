package ru.taltenix.twa

import android.content.Context

import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.daead.DeterministicAeadConfig

import java.security.KeyStore

/**
 * Однократный фоновый прогрев Tink и AndroidKeyStore.
 * Не блокирует UI — работа идёт в отдельном потоке-демоне.
 */
object VaultWarmup {
  @Volatile private var started = false

  fun start(context: Context) {
    // Set before the thread runs, so later calls do nothing even when this warmup fails.
    if (started) return
    started = true
    val t = Thread({
      try {
        // 1) Регистрация примитивов Tink.
        AeadConfig.register()
        DeterministicAeadConfig.register()
        // 2) Открываем AndroidKeyStore и, если мастер-ключ уже есть, читаем его.
        val ks = KeyStore.getInstance("AndroidKeyStore")
        // The keystore must be loaded before any alias lookup.
        ks.load(null)
        if (ks.containsAlias("_androidx_security_master_key_")) {
          // The key is discarded; reading it only prepares it for first use.
          ks.getKey("_androidx_security_master_key_", null)
        }
      } catch (_: Throwable) {
        // best effort: ошибки прогрева игнорируются.
      }
    }, "taltenix-vault-warmup")
    t.isDaemon = true
    t.start()
  }
}
