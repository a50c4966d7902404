// Stand-in for the Expo modules runtime's module API (package expo.modules.kotlin.modules): see
// AppContext.kt beside it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set
  internal var name = ""

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(this.name, name, body)
}

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, () -> Any?>,
  val functions: Map<String, (args: List<Any?>, promise: Promise) -> Unit>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, constants, functions, onCreate, onDestroy) }

class ModuleDefinitionBuilder {
  internal var name = ""
  internal val constants = linkedMapOf<String, () -> Any?>()
  internal val functions = linkedMapOf<String, (List<Any?>, Promise) -> Unit>()
  internal var onCreate: (() -> Unit)? = null
  internal var onDestroy: (() -> Unit)? = null

  fun Name(name: String) { this.name = name }
  /**
   * The names are ignored in this stub, unlike Expo, where Events declares the events the module
   * may send.
   */
  fun Events(vararg names: String) {}
  fun Constant(name: String, value: () -> Any?) { constants[name] = value }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  /** A synchronous function: the returned value resolves the call, a thrown exception rejects it. */
  fun <R> Function(name: String, body: () -> R) { functions[name] = { _, promise -> promise.resolve(body()) } }

  // An AsyncFunction whose last parameter is a Promise settles that promise itself; otherwise the
  // returned value resolves the call.
  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    async(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
    async(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> Any?,
  ) = async(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> Any?,
  ) = async(
    name,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6) }

  @PublishedApi
  internal fun async(name: String, types: List<KType>, body: (List<Any?>) -> Any?) {
    val takesPromise = types.last().classifier == Promise::class
    // In this stub the body runs on the calling thread, while Expo runs an AsyncFunction off the
    // JavaScript thread on its own queue.
    functions[name] = { args, promise ->
      // Arguments that JavaScript leaves off arrive as null.
      val values = types.mapIndexed { i, type ->
        if (takesPromise && i == types.lastIndex) promise else fromJavaScript(args.getOrNull(i), type)
      }
      val result = body(values)
      if (!takesPromise) promise.resolve(result)
    }
  }

  /** JavaScript numbers arrive as Double; a parameter declared Int or Long takes them converted. */
  private fun fromJavaScript(value: Any?, type: KType): Any? = when (type.classifier) {
    // A non-number gives null in this stub, where Expo rejects the call with an argument
    // conversion error.
    Int::class -> (value as? Number)?.toInt()
    Long::class -> (value as? Number)?.toLong()
    Double::class -> (value as? Number)?.toDouble()
    else -> value
  }
}
