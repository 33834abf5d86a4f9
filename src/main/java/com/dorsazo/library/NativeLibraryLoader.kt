package com.dorsazo.library

import android.content.Context
import android.util.Log
import com.getkeepsafe.relinker.ReLinker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads the native library, falling back to ReLinker when System.loadLibrary fails.
 */
internal object NativeLibraryLoader {

  private const val LIB_NAME = "eko-native-filters"
  private val isLoaded = AtomicBoolean(false)
  @Volatile private var appContext: Context? = null

  /**
   * Stores the application context to enable the ReLinker fallback, then loads the library.
   */
  fun initialize(context: Context) {
    // Only the application context is kept, so no Activity is held.
    appContext = context.applicationContext
    ensureLoaded()
  }

  /**
   * Load the native library if it wasn't already loaded.
   * Thread-safe and idempotent.
   */
  fun ensureLoaded() {
    // Lock-free fast path; the check is repeated inside the lock in case another thread loaded
    // meanwhile.
    if (isLoaded.get()) return

    synchronized(this) {
      if (isLoaded.get()) return

      try {
        System.loadLibrary(LIB_NAME)
        // Set only after success, so a failed load is retried on the next call.
        isLoaded.set(true)
      } catch (error: UnsatisfiedLinkError) {
        // If we weren't able to load the library, try to fall back to ReLinker
        val ctx = appContext
        // ReLinker needs a Context, so the fallback exists only after initialize or
        // ensureLoaded(context).
        if (ctx == null) {
          // No context available, just rethrow the original error
          throw error
        }

        try {
          ReLinker.log { message -> Log.w("NativeLibraryLoader", message ?: "") }
          ReLinker.recursively().loadLibrary(ctx, LIB_NAME)
          isLoaded.set(true)
        } catch (throwable: Throwable) {
          // Add the original error as suppressed
          throwable.addSuppressed(error)
          throw throwable
        }
      }
    }
  }

  /**
   * Stores the application context to enable the ReLinker fallback, then loads the library.
   */
  fun ensureLoaded(context: Context) {
    appContext = context.applicationContext
    ensureLoaded()
  }
}
