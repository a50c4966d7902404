/*
 * Tests SDCppDiffusion through the runtime. load must accept a checkpoint with its SHA-256 digest,
 * a backend and an architecture before generate can write a PNG to the cache directory. stop,
 * release and destroying the runtime each end the model or a running generation. Every event body
 * is appended to events, and onEvent then runs inside that send, which is how a test interrupts a
 * generation partway.
 */
package inc.infinity.diffusion

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URI
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SDCppDiffusionModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Map<String, Any?>?>()
  private var onEvent: () -> Unit = {}
  private val runtime = AppContext(app) { _, _, body -> events.add(body); onEvent() }.apply { createModules() }
  private val checkpoint = "examples/tiny-checkpoint.bin"
  private val checkpointDigest = "f7220d3fd5a7b2a89acb6969b132c38056a647b4ad506eaa0d0615b73de497e7"

  @After fun destroy() = runtime.destroy()

  private fun call(function: String, vararg args: Any?) = runtime.call("SDCppDiffusion", function, args.toList())

  /**
   * The assertions show that 40.0 and 24.0 become the image width and height, and 3.0 the step
   * count.
   */
  private fun generate(requestId: String? = null) = call("generate", "a lighthouse", 40.0, 24.0, 3.0, 42.0, requestId) as Map<*, *>

  private fun assertRejects(message: String, block: () -> Unit) = try {
    block()
    fail("expected: $message")
  } catch (e: CodedException) {
    // Code and message are compared as one pair, so a failure shows both.
    assertEquals("ERR_DIFFUSION" to message, e.code to e.message)
  }

  private fun images() = app.cacheDir.list()!!.filter { it.startsWith("diffusion-") }

  @Test
  fun constantsAndProbeDescribeTheEngine() {
    val constants = runtime.constants("SDCppDiffusion")
    assertEquals(mapOf("supportsProgress" to true, "supportedArchitectures" to listOf("sdxl", "sd2"), "isSupported" to true), constants)
    assertEquals(setOf("opencl", "metal"), (call("probe") as Map<*, *>).keys)
  }

  @Test
  fun generateWritesAPngOfTheAskedSizeWithProgressForARequestId() {
    assertNull(call("load", checkpoint, "cpu", checkpointDigest, null))
    val image = ImageIO.read(File(URI(generate("request-1")["uri"] as String)))
    assertEquals(40 to 24, image.width to image.height)
    // Only a call with a request id sends progress, one event per step from 1 to 3, so the plain
    // generate leaves the count at 3.
    assertEquals((1..3).map { mapOf("requestId" to "request-1", "completedSteps" to it, "totalSteps" to 3) }, events)
    generate()
    assertEquals(3, events.size)
  }

  @Test
  fun loadRefusesWhatItCannotTrust() {
    // An uppercase copy of the right digest is treated as missing, not as a mismatch.
    assertRejects("Missing trusted SHA-256 digest.") { call("load", checkpoint, "cpu", checkpointDigest.uppercase(), "sdxl") }
    assertRejects("tiny-checkpoint.bin failed SHA-256 verification. Remove it and download again.") {
      call("load", checkpoint, "cpu", "0".repeat(64), "sdxl")
    }
    assertRejects("The diffusion checkpoint is missing. Download it again.") { call("load", "examples/none.bin", "cpu", checkpointDigest, "sdxl") }
    // metal is refused here, even though probe reports a metal key.
    assertRejects("Unsupported diffusion backend.") { call("load", checkpoint, "metal", checkpointDigest, "sdxl") }
    assertRejects("Unsupported diffusion architecture.") { call("load", checkpoint, "cpu", checkpointDigest, "sd15") }
  }

  @Test
  fun generateNeedsALoadedModel() {
    assertRejects("No diffusion model is loaded.") { generate() }
    call("load", checkpoint, "cpu", checkpointDigest, "sdxl")
    call("release")
    assertRejects("No diffusion model is loaded.") { generate() }
  }

  @Test
  fun stopOrDestroyEndsARunningGenerateWithoutAnImage() {
    call("load", checkpoint, "cpu", checkpointDigest, "sdxl")
    onEvent = { call("stop") }
    // stop runs from the first progress event, so the run ends after one step. Destroying the
    // runtime the same way also rejects, and neither run leaves a diffusion- file behind.
    assertRejects("Generation was stopped.") { generate("request-1") }
    onEvent = { runtime.destroy() }
    assertRejects("Generation was stopped.") { generate("request-2") }
    assertEquals(listOf(1, 1), events.map { it!!["completedSteps"] })
    assertEquals(emptyList<String>(), images())
  }
}
