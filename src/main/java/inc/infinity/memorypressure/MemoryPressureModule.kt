/*
 * Exposes Android memory, thermal and process-exit queries to JavaScript and pushes trim-memory
 * signals as events. Each query resolves the application context through context() and returns a
 * sentinel (-1.0, null or "unknown") when the context, system service or API level is missing.
 * OnCreate stores the registered callback and the context it was registered on in two fields.
 * OnDestroy uses those fields to unregister from that same context and then clears both.
 */
package inc.infinity.memorypressure

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.PowerManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.max

/**
 * Reports memory pressure through onMemoryPressure events, plus available memory,
 * thermal state and the last process exit reason.
 *
 * A ComponentCallbacks2 is registered on the application context on MODULE_CREATE and
 * unregistered on MODULE_DESTROY.
 */
class MemoryPressureModule : Module() {
  /**
   * Set only after registration succeeds; while null, OnDestroy skips unregistering.
   */
  private var callbacks: ComponentCallbacks2? = null
  /**
   * Kept so unregistering targets the exact context used for registration, even if reactContext
   * changes later.
   */
  private var registeredOn: Context? = null

  /**
   * Null when no React context is attached; every caller turns that into its own sentinel.
   */
  private fun context(): Context? = appContext.reactContext?.applicationContext

  override fun definition() = ModuleDefinition {
    Name("MemoryPressure")

    Events("onMemoryPressure")

    // -1 when the memory info is unavailable, 0 while the system reports low memory.
    Function("availableMemoryBytes") {
      val context = context() ?: return@Function -1.0
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return@Function -1.0
      val mi = ActivityManager.MemoryInfo()
      am.getMemoryInfo(mi)
      // Reports headroom above the low-memory threshold rather than raw free memory: availMem 900
      // MB with threshold 200 MB gives 700 MB in bytes, and max clamps a negative difference to 0.
      if (mi.lowMemory) 0.0 else max(0L, mi.availMem - mi.threshold).toDouble()
    }

    Function("lastExitReason") {
      lastExit()
    }

    Function("thermalState") {
      thermalState()
    }

    // Trim levels map to "moderate"/"critical"; other levels send no event.
    OnCreate {
      // Without a context nothing is registered and both fields stay null.
      val context = appContext.reactContext?.applicationContext ?: return@OnCreate
      val memoryCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
          // Background levels such as UI_HIDDEN or BACKGROUND hit the else branch and return
          // before any event is sent.
          val pressureLevel = when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "moderate"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "critical"
            else -> return
          }
          sendEvent("onMemoryPressure", mapOf("level" to pressureLevel))
        }
        override fun onLowMemory() {
          sendEvent("onMemoryPressure", mapOf("level" to "critical"))
        }
        override fun onConfigurationChanged(newConfig: Configuration) {}
      }
      // The fields are assigned only after registration, so they never describe a callback that
      // was not registered.
      context.registerComponentCallbacks(memoryCallbacks)
      callbacks = memoryCallbacks
      registeredOn = context
    }
    OnDestroy {
      // Unregisters only when a callback was stored; the fields are cleared either way.
      callbacks?.let { registeredOn?.unregisterComponentCallbacks(it) }
      callbacks = null
      registeredOn = null
    }
  }

  // Most recent recorded exit of this app's main process, or null when unavailable.
  private fun lastExit(): Map<String, Any?>? {
    // getHistoricalProcessExitReasons needs API 30 (R).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    val context = context() ?: return null
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      ?: return null
    val reasons = try {
      // Pid 0 requests records for any process of this package, up to the 8 most recent.
      am.getHistoricalProcessExitReasons(context.packageName, 0, 8)
    } catch (e: Exception) {
      return null
    }
    // Keeps only the main process, whose name equals the package name, so exits of secondary
    // processes are skipped.
    val exit = reasons.firstOrNull { it.processName == context.packageName } ?: return null
    return mapOf(
      "reason" to reasonName(exit.reason),
      "timestamp" to exit.timestamp.toDouble(),
      "status" to exit.status,
      "importance" to exit.importance,
      "description" to exit.description
    )
  }

  private fun thermalState(): String {
    // currentThermalStatus needs API 29 (Q).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unknown"
    val context = context() ?: return "unknown"
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
      ?: return "unknown"
    // Collapses seven platform levels into four names; any unlisted value becomes "unknown".
    return when (pm.currentThermalStatus) {
      PowerManager.THERMAL_STATUS_NONE -> "nominal"
      PowerManager.THERMAL_STATUS_LIGHT,
      PowerManager.THERMAL_STATUS_MODERATE -> "fair"
      PowerManager.THERMAL_STATUS_SEVERE -> "serious"
      PowerManager.THERMAL_STATUS_CRITICAL,
      PowerManager.THERMAL_STATUS_EMERGENCY,
      PowerManager.THERMAL_STATUS_SHUTDOWN -> "critical"
      else -> "unknown"
    }
  }

  /**
   * Several platform reasons share one name: PACKAGE_STATE_CHANGE with PACKAGE_UPDATED, and
   * PERMISSION_CHANGE with USER_REQUESTED. Unlisted codes become "other".
   */
  private fun reasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_ANR -> "anr"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash-native"
    ApplicationExitInfo.REASON_EXIT_SELF -> "exit-self"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization-failure"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package-updated"
    ApplicationExitInfo.REASON_SIGNALED -> "signaled"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE,
    ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
    ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
    else -> "other"
  }
}
