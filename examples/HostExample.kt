// The start: plays the host's part under Robolectric, the app's JavaScript and the device's system,
// from a script of calls (see README.md). Run it with
//   mvn -q test -Dtest=HostExample -Dscript=examples/modules.jsonl
import android.app.Application
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val runtime = AppContext(app) { module, event, body -> println("event $module.$event ${json(body)}") }
    for (module in runtime.createModules()) println("$module constants ${json(runtime.constants(module))}")
    File(System.getProperty("script", "examples/modules.jsonl")).forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      val call = JSONArray(line.replace("\$FILES", app.filesDir.path))
      val args = (2 until call.length()).map { fromJson(call.get(it)) }
      if (call.getString(0) == "android") {
        system(app, call.getString(1), args)
        return@forEachLine
      }
      val label = "${call.getString(0)}.${call.getString(1)}"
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
    when (kind) {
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

  private fun json(value: Any?) = JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]")
}
