/*
 * Checks the DeviceIdentity module against Robolectric's device. deviceHardware returns a JSON
 * string whose hardware and SoC fields echo the values set through ShadowBuild. cpuTopology
 * returns a map whose per-core lists the test rebuilds itself from /sys/devices/system/cpu on the
 * machine it runs on. Each test creates every configured module in a fresh AppContext and destroys
 * them afterwards.
 */
package inc.infinity.deviceidentity

import expo.modules.kotlin.AppContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityModuleTest {
  private val runtime = AppContext(RuntimeEnvironment.getApplication()).apply { createModules() }

  @After fun destroy() = runtime.destroy()

  @Test
  fun deviceHardwareReportsTheSocIdentity() {
    ShadowBuild.setHardware("qcom")
    ShadowBuild.setSystemOnChipManufacturer("QTI")
    ShadowBuild.setSystemOnChipModel("SM8650")
    val identity = JSONObject(runtime.call("DeviceIdentity", "deviceHardware") as String)
    assertEquals("qcom", identity.getString("hardware"))
    assertEquals("QTI", identity.getString("socManufacturer"))
    assertEquals("SM8650", identity.getString("socModel"))
  }

  @Test
  fun cpuTopologyListsEveryCoreInCoreOrder() {
    val topology = runtime.call("DeviceIdentity", "cpuTopology") as Map<*, *>
    // Only entries like cpu0 or cpu11 match, so cpufreq and similar names drop out. The numbers
    // are sorted as integers, so cpu10 follows cpu9.
    val cores = File("/sys/devices/system/cpu").list()!!.mapNotNull { Regex("cpu([0-9]+)").matchEntire(it)?.groupValues?.get(1)?.toInt() }.sorted()
    // A missing or non-numeric file reads as 0.0, so the expected lists keep one entry per core.
    fun read(path: String) = File(path).takeIf { it.isFile }?.readText()?.trim()?.toDoubleOrNull() ?: 0.0
    assertEquals(Runtime.getRuntime().availableProcessors(), topology["available"])
    assertEquals(cores.map { read("/sys/devices/system/cpu/cpu$it/cpu_capacity") }, topology["capacities"])
    assertEquals(cores.map { read("/sys/devices/system/cpu/cpu$it/cpufreq/cpuinfo_max_freq") }, topology["maxFreqsKHz"])
  }
}
