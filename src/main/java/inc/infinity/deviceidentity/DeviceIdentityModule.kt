package inc.infinity.deviceidentity

import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.io.File

// Matches per-core directory names under /sys/devices/system/cpu (cpu0, cpu1, ...).
private val CORE = Regex("cpu[0-9]+")

class DeviceIdentityModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DeviceIdentity")

    // Raw SoC identity keys, returned as a JSON string.
    // socManufacturer/socModel are API 31+ fields; empty on earlier Android.
    Function("deviceHardware") {
      JSONObject()
        .put("hardware", Build.HARDWARE ?: "")
        .put("socManufacturer", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER ?: "" else "")
        .put("socModel", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL ?: "" else "")
        .toString()
    }

    // Raw per-core signals: processor count plus each core's capacity and max frequency,
    // ordered by core index so both lists pair up entry by entry.
    Function("cpuTopology") {
      // A missing or unreadable directory makes listFiles return null, which gives an empty core
      // list and two empty arrays.
      val cores = (File("/sys/devices/system/cpu")
        .listFiles { CORE.matches(it.name) } ?: emptyArray())
        .sortedBy { it.name.removePrefix("cpu").toInt() }
      // This is counted separately from the sysfs directories, so it need not equal the number of
      // list entries.
      val available = Runtime.getRuntime().availableProcessors()
      val capacities = cores.map { readNumber(File(it, "cpu_capacity")) }
      val maxFreqsKHz = cores.map { readNumber(File(File(it, "cpufreq"), "cpuinfo_max_freq")) }
      mapOf("available" to available, "capacities" to capacities, "maxFreqsKHz" to maxFreqsKHz)
    }
  }

  // Reads a numeric sysfs value; 0.0 when the file is missing or not a number.
  private fun readNumber(f: File): Double = try { f.readText().trim().toDoubleOrNull() ?: 0.0 } catch (e: Exception) { 0.0 }
}
