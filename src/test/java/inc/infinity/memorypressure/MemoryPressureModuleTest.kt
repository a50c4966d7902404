/*
 * Drives the MemoryPressure module by invoking the Application's memory callbacks and setting
 * ActivityManager and PowerManager shadow state. It then checks the events the module sends and
 * the values returned by availableMemoryBytes, thermalState and lastExitReason. Each event is
 * recorded as a pair of event name and body level, so one list shows both which callbacks fire and
 * how they are graded.
 */
package inc.infinity.memorypressure

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.os.PowerManager
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MemoryPressureModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Any?>()
  private val runtime = AppContext(app) { _, event, body -> events.add(event to body?.get("level")) }.apply { createModules() }
  private val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))

  @After fun destroy() = runtime.destroy()

  private fun call(function: String) = runtime.call("MemoryPressure", function)

  @Test
  fun trimLevelsAndLowMemorySendPressureEventsUntilDestroy() {
    val moderate = listOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_MODERATE)
    val critical = listOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    val silent = listOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
    (moderate + critical + silent).forEach(app::onTrimMemory)
    app.onLowMemory()
    // RUNNING_LOW and MODERATE give two moderate events, while RUNNING_CRITICAL, COMPLETE and
    // onLowMemory give three critical events. RUNNING_MODERATE, UI_HIDDEN and BACKGROUND send
    // nothing.
    assertEquals(List(2) { "onMemoryPressure" to "moderate" } + List(3) { "onMemoryPressure" to "critical" }, events)

    runtime.destroy()
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    app.onLowMemory()
    // After destroy, no further callback adds an event.
    assertEquals(5, events.size)
  }

  private fun memory(available: Long, limit: Long, low: Boolean): Any? {
    activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = available; threshold = limit; lowMemory = low })
    return call("availableMemoryBytes")
  }

  @Test
  fun availableMemoryIsHeadroomAboveTheThreshold() {
    // The result is availMem minus threshold: 1.5e9 - 0.5e9 = 1e9, returned as a Double. Memory
    // below the threshold gives 0 rather than a negative value, and lowMemory forces 0 even when
    // there is headroom.
    assertEquals(1_000_000_000.0, memory(1_500_000_000, 500_000_000, false))
    assertEquals(0.0, memory(400_000_000, 500_000_000, false))
    assertEquals(0.0, memory(1_500_000_000, 500_000_000, true))
  }

  @Test
  fun thermalStatusesMapToFourStates() {
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    // The seven statuses run from NONE to SHUTDOWN. NONE maps to nominal, LIGHT and MODERATE to
    // fair, SEVERE to serious, and CRITICAL, EMERGENCY and SHUTDOWN to critical.
    val states = (PowerManager.THERMAL_STATUS_NONE..PowerManager.THERMAL_STATUS_SHUTDOWN).map {
      power.setCurrentThermalStatus(it)
      call("thermalState")
    }
    assertEquals(listOf("nominal", "fair", "fair", "serious", "critical", "critical", "critical"), states)
  }

  private fun exit(reason: Int, process: String = app.packageName) = activityManager.addApplicationExitInfo(
    ApplicationExitInfoBuilder.newBuilder().setReason(reason).setProcessName(process).setStatus(9)
      .setImportance(400).setDescription("killed").setTimestamp(1_765_000_000_000).build()
  )

  @Test
  fun lastExitReasonIsTheNewestMainProcessExit() {
    assertNull(call("lastExitReason"))
    exit(ApplicationExitInfo.REASON_LOW_MEMORY)
    // The crash in the :remote process is ignored, so the low-memory exit is reported. Its
    // timestamp arrives as a Double, while status and importance stay Int.
    exit(ApplicationExitInfo.REASON_CRASH, "${app.packageName}:remote")
    assertEquals(
      mapOf("reason" to "low-memory", "timestamp" to 1_765_000_000_000.0, "status" to 9, "importance" to 400, "description" to "killed"),
      call("lastExitReason"),
    )
    val names = mapOf(
      ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE to "package-updated",
      ApplicationExitInfo.REASON_PERMISSION_CHANGE to "user-requested",
      ApplicationExitInfo.REASON_CRASH_NATIVE to "crash-native",
      ApplicationExitInfo.REASON_DEPENDENCY_DIED to "other",
    )
    // Each newly added exit is expected to be the one reported next. A reason without a name of
    // its own, such as DEPENDENCY_DIED, reads "other".
    for ((reason, name) in names) {
      exit(reason)
      assertEquals(name, (call("lastExitReason") as Map<*, *>)["reason"])
    }
  }
}
