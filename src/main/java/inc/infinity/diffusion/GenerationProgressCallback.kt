/*
 * Single-method callback receiving completed and total step counts during generation.
 */
package inc.infinity.diffusion

fun interface GenerationProgressCallback {
    fun onProgress(completedSteps: Int, totalSteps: Int)
}
