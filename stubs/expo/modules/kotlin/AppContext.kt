// Stand-in for the Expo modules runtime (package expo.modules.kotlin), which is served only as sources
// that need Gradle, the NDK and React Native. It holds the members that the modules call, written
// from their callers, and the runtime's own part: it creates the modules that
// expo-module.config.json names, calls their functions by name with JavaScript values (numbers as
// Double, objects as maps), waits for their promises and hands their events to a listener.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/** Settles the JavaScript promise of one call. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** A rejected promise, or an error thrown by a function, as JavaScript receives it. */
class CodedException(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause)

class AppContext(
  val reactContext: Context?,
  private val onEvent: (module: String, event: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> },
) {
  private val definitions = linkedMapOf<String, ModuleDefinitionData>()

  /** Creates each module that the config names for Android, as autolinking does, and runs its OnCreate. */
  fun createModules(config: File = File("expo-module.config.json")): List<String> {
    val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classes.length()) {
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      module.name = definition.name
      definitions[definition.name] = definition
      definition.onCreate?.invoke()
    }
    return definitions.keys.toList()
  }

  fun constants(module: String): Map<String, Any?> = definition(module).constants.mapValues { it.value() }

  /** Calls a function as JavaScript does and waits for its promise: the value, or a CodedException. */
  fun call(module: String, function: String, args: List<Any?> = emptyList(), timeoutSeconds: Long = 60): Any? {
    val body = definition(module).functions[function]
      ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function")
    val settled = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { settled.complete(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) {
        settled.completeExceptionally(CodedException(code, message, cause))
      }
    }
    try {
      body(args, promise)
    } catch (e: Exception) {
      promise.reject(e.javaClass.simpleName, e.message, e)
    }
    return try {
      settled.get(timeoutSeconds, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }

  /** Runs every module's OnDestroy; the modules are gone afterwards. */
  fun destroy() {
    definitions.values.forEach { it.onDestroy?.invoke() }
    definitions.clear()
  }

  internal fun emit(module: String, event: String, body: Map<String, Any?>?) = onEvent(module, event, body)

  private fun definition(module: String) =
    definitions[module] ?: throw CodedException("ERR_MODULE_NOT_FOUND", "No native module $module")
}
