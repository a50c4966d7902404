/*
 * Tests the BackgroundModelDownloads module against Robolectric's DownloadManager shadow. Enqueue
 * checks the URL, destination, file name and headers before handing a request to the
 * DownloadManager. The test then plays the system by setting that request's status and writing its
 * staging file. Status reads the result back: a successful file is moved to its destination, and
 * the staging file is dropped on failure, cancel or removal. The module keeps per-download records
 * in the background-model-downloads shared preferences, and the success and failure tests expect
 * them to be empty afterwards.
 */
package inc.infinity.downloads

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundModelDownloadsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { createModules() }
  private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
  /**
   * A file URI under the app's files directory, which is the only kind of destination enqueue
   * accepts in unsafeRequestsAreRefused.
   */
  private val destination = "file://${app.filesDir.path}/models/tiny.ckpt"

  @After fun destroy() = runtime.destroy()

  private fun call(function: String, vararg args: Any?) = runtime.call("BackgroundModelDownloads", function, args.toList())

  private fun enqueue(wifiOnly: Boolean? = null, headers: Map<String, String> = emptyMap()) =
    (call("enqueue", "https://models.example.com/tiny.ckpt", destination, "tiny.ckpt", headers, wifiOnly) as Double).toLong()

  /** Plays the system: sets the download's status, first writing its staging file when given bytes. */
  private fun system(id: Long, status: Int, bytes: String? = null): File {
    val request = shadowOf(downloads.getRequest(id))
    // The staging file is the path the module gave the request, not the final destination; the
    // success test shows its content moving to models/tiny.ckpt.
    val staging = File(request.destination.path!!)
    bytes?.let { staging.writeText(it) }
    request.status = status
    return staging
  }

  private fun status(id: Long) = call("status", id.toDouble()) as Map<*, *>

  private fun records() = app.getSharedPreferences("background-model-downloads", Context.MODE_PRIVATE).all

  private fun assertRejects(message: String, block: () -> Unit) = try {
    block()
    fail("expected: $message")
  } catch (e: CodedException) {
    assertEquals(message, e.message)
  }

  @Test
  fun successfulDownloadIsMovedToItsDestination() {
    val id = enqueue(headers = mapOf("Authorization" to "Bearer token"))
    assertEquals(listOf("Authorization" to "Bearer token"), shadowOf(downloads.getRequest(id)).requestHeaders.map { it.first to it.second })
    val staging = system(id, DownloadManager.STATUS_SUCCESSFUL, "weights")
    // status is the only call between the system reporting success and the file checks, so status
    // is expected to complete the move.
    assertEquals("successful", status(id)["state"])
    assertEquals("weights", File(app.filesDir, "models/tiny.ckpt").readText())
    assertFalse(staging.exists())
    assertEquals(emptyMap<String, Any>(), records())
  }

  @Test
  fun cancelRemovesTheDownloadAndItsStagingFile() {
    val id = enqueue()
    val staging = system(id, DownloadManager.STATUS_RUNNING, "partial")
    call("cancel", id.toDouble())
    assertFalse(staging.exists())
    assertEquals("missing", status(id)["state"])
  }

  @Test
  fun unsafeRequestsAreRefused() {
    val files = app.filesDir.path
    fun enqueue(url: String = "https://models.example.com/m", to: String = destination, name: String = "m", headers: Map<String, String> = emptyMap()) =
      call("enqueue", url, to, name, headers, null)
    assertRejects("Model downloads must use HTTPS") { enqueue(url = "http://models.example.com/m") }
    for (name in listOf(" ", "a/b", "a\\b")) assertRejects("Model download filename is invalid") { enqueue(name = name) }
    // Rejected destinations are a path elsewhere, a sibling directory whose path merely starts
    // with the files directory's text, a .. that climbs out, and the files directory itself.
    for (outside in listOf("file:///tmp/m", "file://${files}2/m", "file://$files/../m", "file://$files")) {
      assertRejects("Model download destination is outside app storage") { enqueue(to = outside) }
    }
    assertRejects("Model download destination must be a file URI") { enqueue(to = "content://models/m") }
    // A CR or LF in a header name or value would start another header line, so both are refused.
    assertRejects("Model download header name is invalid") { enqueue(headers = mapOf("X-A\r\nX-B" to "1")) }
    assertRejects("Model download header value is invalid") { enqueue(headers = mapOf("X-A" to "1\nX-B: 2")) }
    // None of the refused requests reached the DownloadManager.
    assertEquals(0, downloads.requestCount)
  }

  @Test
  fun failedAndMissingDownloadsDropTheirStagingFile() {
    val failed = enqueue()
    val failedStaging = system(failed, DownloadManager.STATUS_FAILED, "partial")
    assertEquals("failed", status(failed)["state"])
    assertFalse(failedStaging.exists())

    val dropped = enqueue()
    val droppedStaging = system(dropped, DownloadManager.STATUS_RUNNING, "partial")
    // The download is removed through DownloadManager rather than the module, yet status must
    // still report it missing and delete its staging file.
    app.getSystemService(DownloadManager::class.java)!!.remove(dropped)
    assertEquals("missing", status(dropped)["state"])
    assertFalse(droppedStaging.exists())
    assertEquals(emptyMap<String, Any>(), records())
  }

  @Test
  fun onlyWifiOnlyDownloadsWaitForWifiOnAMeteredNetwork() {
    fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )
    val wifiOnly = enqueue(wifiOnly = true)
    val any = enqueue()
    // Only a wifiOnly download still pending on a mobile network reports waitingForWifi as true. A
    // paused download without the flag, or any download on Wi-Fi, gives null, which also covers an
    // absent key.
    system(wifiOnly, DownloadManager.STATUS_PENDING)
    system(any, DownloadManager.STATUS_PAUSED)
    network(ConnectivityManager.TYPE_MOBILE)
    assertEquals(true, status(wifiOnly)["waitingForWifi"])
    assertEquals(null, status(any)["waitingForWifi"])
    network(ConnectivityManager.TYPE_WIFI)
    assertEquals(null, status(wifiOnly)["waitingForWifi"])
  }

  @Test
  fun digestHashesTheFileInLowercaseHex() {
    File(app.filesDir, "abc.txt").writeText("abc")
    val file = "file://${app.filesDir.path}/abc.txt"
    // Algorithm names are matched loosely, so SHA256 and sha-1 are both accepted. The expected
    // values are the lowercase hex digests of the three bytes abc.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("digest", file, "SHA256"))
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", call("digest", file, "sha-1"))
    assertRejects("Unsupported digest algorithm: MD5") { call("digest", file, "MD5") }
  }
}
