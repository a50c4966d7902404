package inc.infinity.diffusion

/**
 * JNI bindings to the InfinityDiffusion native library.
 *
 * `available` is false when the native library failed to load.
 */
object DiffusionNative {
    /**
     * The library loads once, on first use of this object. When this is false, every external call
     * below fails with UnsatisfiedLinkError.
     */
    val available: Boolean = try { System.loadLibrary("InfinityDiffusion"); true } catch (e: UnsatisfiedLinkError) { false }

    external fun probe(): Int
    external fun generate(
        prompt: String,
        output: String,
        width: Int,
        height: Int,
        steps: Int,
        seed: Long,
        progress: GenerationProgressCallback
    ): String?
    external fun stop()
    external fun load(path: String, backend: Int, architecture: String): String?
    external fun release()
}
