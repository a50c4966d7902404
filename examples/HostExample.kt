// The start: plays the host's part under Robolectric, the app's JavaScript and the device's system,
// from a script of calls (see README.md). Run it with
//   mvn -q test -Dtest=HostExample -Dscript=examples/modules.jsonl
import android.app.ActivityManager
import android.app.Application
import android.app.DownloadManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.PowerManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The listener prints each event that a module sends through AppContext.emit as "event
    // Module.name body". Events therefore appear between the call lines, in the order they fire.
    val runtime = AppContext(app) { module, event, body -> println("event $module.$event ${json(body)}") }
    // createModules reads expo-module.config.json from the working directory; each module's
    // constants are printed once before the script starts.
    for (module in runtime.createModules()) println("$module constants ${json(runtime.constants(module))}")
    File(System.getProperty("script", "examples/modules.jsonl")).forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      // $FILES is replaced in the raw line before parsing, so any string in the script can name a
      // path under the app's files directory.
      val call = JSONArray(line.replace("\$FILES", app.filesDir.path))
      // A line like ["M","f",3,{"a":1}] yields arguments [3.0, {a=1.0}], because fromJson turns
      // numbers into Double and objects into maps.
      val args = (2 until call.length()).map { fromJson(call.get(it)) }
      if (call.getString(0) == "android") {
        system(app, call.getString(1), args)
        return@forEachLine
      }
      val label = "${call.getString(0)}.${call.getString(1)}"
      // A rejected call prints its code and message and the script continues. Any other exception,
      // such as a timeout from AppContext.call, ends the run.
      try {
        println("$label -> ${json(runtime.call(call.getString(0), call.getString(1), args))}")
      } catch (e: CodedException) {
        println("$label !! ${e.code}: ${e.message}")
      }
    }
    runtime.destroy()
  }

  /** Does on the device what a script's ["android", kind, ...] line asks. */
  private fun system(app: Application, kind: String, args: List<Any?>) {
    fun long(i: Int) = (args[i] as Double).toLong()
    fun int(i: Int) = long(i).toInt()
    val activityManager = app.getSystemService(ActivityManager::class.java)
    // Arguments by kind: trimMemory takes a level; memory takes availMem, threshold and lowMemory;
    // exit takes reason, status, importance, description, timestamp and an optional process name
    // that defaults to the package; download takes id, status, bytes so far, total size and an
    // optional file; metered true selects a mobile network, false Wi-Fi.
    when (kind) {
      "trimMemory" -> app.onTrimMemory(int(0))
      "lowMemory" -> app.onLowMemory()
      "memory" -> shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
        availMem = long(0)
        threshold = long(1)
        lowMemory = args[2] as Boolean
      })
      "thermalStatus" -> shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(int(0))
      "exit" -> shadowOf(activityManager).addApplicationExitInfo(
        ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
          .setReason(int(0)).setStatus(int(1)).setImportance(int(2)).setDescription(args[3] as String)
          .setTimestamp(long(4)).setProcessName(args.getOrNull(5) as String? ?: app.packageName)
          .build()
      )
      "download" -> {
        // The id must belong to a download a module already enqueued. A given file is copied over
        // that request's destination path as the downloaded bytes.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(long(0)))
        (args.getOrNull(4) as String?)?.let { File(it).copyTo(File(request.destination.path!!), overwrite = true) }
        request.status = int(1)
        request.bytesSoFar = long(2)
        request.totalSize = long(3)
      }
      "metered" -> shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
          NetworkInfo.DetailedState.CONNECTED,
          if (args[0] as Boolean) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI,
          0, true, NetworkInfo.State.CONNECTED,
        )
      )
      else -> error("Unknown system line: $kind")
    }
  }

  /** JSON values as JavaScript hands them over: numbers as Double, objects as maps, arrays as lists. */
  private fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is Number -> value.toDouble()
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    else -> value
  }

  /**
   * Wrapping the value in a one-element array lets strings, numbers, maps and null serialize alike
   * before the brackets are dropped. Undoing org.json's escaped slashes makes file URIs print as
   * written.
   */
  private fun json(value: Any?) =
    JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]").replace("\\/", "/")
}
