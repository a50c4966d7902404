/*
 * Exposes a native diffusion engine to JavaScript as an Expo module with calls to probe hardware,
 * load a checkpoint, generate an image, and stop or release the engine. Every promise-based call
 * goes through submit, which runs it on one shared background thread, so native work is serialized
 * in the order calls arrive. Load reads the whole checkpoint and compares its SHA-256 with the
 * caller's digest before the native loader runs. Generate writes a PNG into the app cache, emits
 * progress events tagged with the request id, and resolves with the file URI and elapsed
 * milliseconds.
 */
package inc.infinity.diffusion

import android.os.Process
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

class SDCppDiffusionModule : Module() {
  /**
   * A single thread means calls queue rather than overlap; each runs at background priority.
   */
  private val worker =
      Executors.newSingleThreadExecutor { runnable ->
        Thread(
            {
              Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
              runnable.run()
            },
            "InfinityDiffusion",
        )
      }

  override fun definition() = ModuleDefinition {
    Name("SDCppDiffusion")
    Events("onGenerationProgress")

    Constant("supportsProgress") { true }
    Constant("supportedArchitectures") { listOf("sdxl", "sd2") }
    Constant("isSupported") { DiffusionNative.available }

    AsyncFunction("probe") { promise: Promise -> submit(promise) {
      // Bit 0 of the probe mask reports OpenCL support.
      val mask = DiffusionNative.probe()
      mapOf("opencl" to (mask and 1 != 0), "metal" to false)
    } }

    AsyncFunction("load") {
      path: String, backend: String, sha256: String, architecture: String?, promise: Promise ->
      submit(promise) {
        // A null architecture falls back to sdxl.
        val checkpointArchitecture = architecture ?: "sdxl"
        require(checkpointArchitecture == "sdxl" || checkpointArchitecture == "sd2") {
          "Unsupported diffusion architecture."
        }
        val file = File(path)
        require(file.isFile) { "The diffusion checkpoint is missing. Download it again." }
        // Only 64 lowercase hex characters pass, so an uppercase digest is rejected before any
        // hashing.
        require(sha256.matches(Regex("[a-f0-9]{64}"))) { "Missing trusted SHA-256 digest." }

        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 1 MiB chunks so large checkpoints are never held in memory whole.
        file.inputStream().buffered().use { input ->
          val buffer = ByteArray(1024 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
          }
        }
        // Each byte becomes two lowercase hex digits, e.g. 10 becomes "0a", giving 64 characters
        // to compare.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual == sha256) {
          "${file.name} failed SHA-256 verification. Remove it and download again."
        }

        val backendMask =
            when (backend) {
              "cpu" -> 0
              "opencl" -> 1
              else -> error("Unsupported diffusion backend.")
            }
        // A non-null result from the native loader is an error message.
        DiffusionNative.load(path, backendMask, checkpointArchitecture)?.let(::error)
      }
    }

    AsyncFunction("generate") {
      prompt: String, width: Int, height: Int, steps: Int, seed: Double, requestId: String?, promise: Promise ->
      submit(promise) {
        val output =
            File(requireNotNull(appContext.reactContext).cacheDir, "diffusion-${System.currentTimeMillis()}-${UUID.randomUUID()}.png")
        val started = System.nanoTime()
        val progress =
            object : GenerationProgressCallback {
              override fun onProgress(completedSteps: Int, totalSteps: Int) {
                // Without a requestId no progress events are sent.
                if (requestId != null) {
                  sendEvent(
                      "onGenerationProgress",
                      mapOf(
                          "requestId" to requestId,
                          "completedSteps" to completedSteps,
                          "totalSteps" to totalSteps,
                      ),
                  )
                }
              }
            }
        DiffusionNative.generate(
                prompt,
                output.absolutePath,
                width,
                height,
                steps,
                seed.toLong(),
                progress,
            )
            ?.let {
              // Any partial output is removed before the error rejects the promise.
              output.delete()
              error(it)
            }
        mapOf(
            "uri" to "file://${output.absolutePath}",
            "totalMs" to (System.nanoTime() - started) / 1_000_000.0,
        )
      }
    }

    AsyncFunction("release") { promise: Promise ->
      if (DiffusionNative.available) {
        // Stop runs right away on the calling thread, not queued, because the worker may be busy;
        // release then waits behind earlier jobs.
        DiffusionNative.stop()
      }
      submit(promise) { DiffusionNative.release() }
    }
    Function("stop") { if (DiffusionNative.available) DiffusionNative.stop() }

    OnDestroy {
      if (DiffusionNative.available) {
        DiffusionNative.stop()
        worker.execute { DiffusionNative.release() }
      }
      // Shutdown still runs the queued release but accepts no new tasks.
      worker.shutdown()
    }
  }

  private fun submit(promise: Promise, block: () -> Any?) {
    worker.execute {
      try {
        // Checked inside the task, so an unsupported build rejects the promise instead of throwing
        // to the caller.
        check(DiffusionNative.available) { "Diffusion requires a supported native build and GPU driver." }
        promise.resolve(block())
      } catch (error: Exception) {
        // Failures from require, check and error all surface as ERR_DIFFUSION with their message.
        promise.reject("ERR_DIFFUSION", error.message, error)
      }
    }
  }
}
