/*
 * Exposes Android's DownloadManager to JavaScript as an Expo module that fetches large files over
 * HTTPS into the app's internal files directory. enqueue validates its inputs and points the
 * system download at a randomly named .part file in an app-specific external staging directory. It
 * records the destination, the staging path and the Wi-Fi flag in SharedPreferences, keyed by the
 * download id. Callers then poll status: a successful poll moves the staged file to its
 * destination and drops the record, while failed, missing or cancelled downloads delete the staged
 * file and the record. digest hashes a finished file so callers can verify it.
 */
package inc.infinity.downloads

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.MessageDigest
import java.util.UUID

class BackgroundModelDownloadsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BackgroundModelDownloads")

    // A null wifiOnly is treated as false. Ids cross the bridge as Double because JavaScript
    // numbers are doubles, and they are converted to Long before reaching DownloadManager.
    AsyncFunction("enqueue") { url: String, destinationUri: String, filename: String, headers: Map<String, String>, wifiOnly: Boolean? ->
      enqueue(
        url,
        destinationUri,
        filename,
        headers,
        wifiOnly ?: false
      )
    }

    AsyncFunction("status") { downloadId: Double ->
      status(downloadId.toLong())
    }

    AsyncFunction("cancel") { downloadId: Double ->
      cancel(downloadId.toLong())
    }

    AsyncFunction("digest") { fileUri: String, algorithm: String ->
      digest(fileUri, algorithm)
    }
  }

  private fun digest(fileUri: String, algorithm: String): String {
    val normalized = algorithm.lowercase()
    // Names are matched case-insensitively, so "SHA256" becomes "SHA-256". Any other name throws
    // before the file is opened.
    val digestAlgorithm = when (normalized) {
      "sha-256", "sha256" -> "SHA-256"
      "sha-1", "sha1" -> "SHA-1"
      else -> throw IllegalArgumentException("Unsupported digest algorithm: $algorithm")
    }
    // The same file-scheme and filesDir checks used for destinations apply here, so only files
    // inside internal app storage can be hashed.
    val file = destinationFile(context(), fileUri)
    if (!file.isFile) throw IllegalArgumentException("Cannot hash a file that does not exist")
    val digest = MessageDigest.getInstance(digestAlgorithm)
    file.inputStream().use { input ->
      val buffer = ByteArray(1024 * 1024)
      while (true) {
        val read = input.read(buffer)
        // read returns -1 at end of stream. A zero-length read also ends the loop.
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Lowercase hex with two characters per byte, so a SHA-256 result is 64 characters long.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }

  private fun enqueue(
    url: String,
    destinationUri: String,
    filename: String,
    requestHeaders: Map<String, String>,
    wifiOnly: Boolean
  ): Double {
    if (!url.startsWith("https://")) throw IllegalArgumentException("Model downloads must use HTTPS")
    // The filename must be non-blank and free of path separators. In this method it only appears
    // in the download title.
    if (filename.isBlank() || filename.contains('/') || filename.contains('\\')) {
      throw IllegalArgumentException("Model download filename is invalid")
    }

    val context = context()
    val destinationFile = destinationFile(context, destinationUri)
    // mkdirs returns false when the directory already exists, which is why isDirectory is checked
    // first.
    if (destinationFile.parentFile?.isDirectory != true && destinationFile.parentFile?.mkdirs() != true) {
      throw IllegalArgumentException("Could not create the model download destination")
    }

    // The system writes to a staging file in app-specific external storage, not to the
    // destination. getExternalFilesDir returns null when that storage is unavailable.
    val stagingDirectory = context.getExternalFilesDir(STAGING_DIRECTORY)
      ?: throw IllegalArgumentException("App-specific download storage is unavailable")
    if (!stagingDirectory.isDirectory && !stagingDirectory.mkdirs()) {
      throw IllegalArgumentException("Could not create app-specific download storage")
    }
    // A random UUID name keeps concurrent downloads from sharing a staging file.
    val stagingFile = File(stagingDirectory, UUID.randomUUID().toString() + ".part")

    val request = DownloadManager.Request(Uri.parse(url))
      .setTitle("Downloading $filename")
      .setDescription("Infinity model download")
      .setDestinationUri(Uri.fromFile(stagingFile))
      .setAllowedOverMetered(!wifiOnly)
      .setAllowedOverRoaming(false)
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)

    for ((name, value) in requestHeaders) {
      // CR and LF are rejected in names and values so that one entry cannot add extra header
      // lines. Blank values are allowed.
      if (name.isBlank() || name.contains('\n') || name.contains('\r')) {
        throw IllegalArgumentException("Model download header name is invalid")
      }
      if (value.contains('\n') || value.contains('\r')) {
        throw IllegalArgumentException("Model download header value is invalid")
      }
      request.addRequestHeader(name, value)
    }

    // The records are written only after enqueue succeeds, because the id DownloadManager returns
    // is the key for all three entries.
    val downloadId = manager(context).enqueue(request)
    preferences(context).edit()
      .putString(destinationKey(downloadId), destinationFile.absolutePath)
      .putString(stagingKey(downloadId), stagingFile.absolutePath)
      .putBoolean(wifiOnlyKey(downloadId), wifiOnly)
      .apply()
    return downloadId.toDouble()
  }

  private fun status(downloadId: Long): Map<String, Any?> {
    val context = context()
    val cursor = manager(context).query(DownloadManager.Query().setFilterById(downloadId))
    cursor.use {
      // No row means the system has dropped the download. The record and staged file are cleared,
      // and "missing" is reported with 0 bytes and a total of -1.
      if (!it.moveToFirst()) {
        cleanupRecord(context, downloadId, deleteStaging = true)
        return result("missing", error = "The system no longer has this download")
      }
      val status = it.int(DownloadManager.COLUMN_STATUS)
      val bytesWritten = it.long(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
      val totalBytes = it.long(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
      return when (status) {
        // Only pending and paused states report waitingForWifi, since those are the states in
        // which a Wi-Fi-only download can stall.
        DownloadManager.STATUS_PENDING -> result("pending", bytesWritten, totalBytes, waitingForWifi = waitingForWifi(context, downloadId))
        DownloadManager.STATUS_PAUSED -> result("paused", bytesWritten, totalBytes, waitingForWifi = waitingForWifi(context, downloadId))
        DownloadManager.STATUS_RUNNING -> result("running", bytesWritten, totalBytes)
        DownloadManager.STATUS_SUCCESSFUL -> {
          // The first successful poll moves the file and removes the record, so a later poll for
          // the same id throws because no destination is recorded.
          finalizeDownload(context, downloadId)
          result("successful", bytesWritten, totalBytes)
        }
        DownloadManager.STATUS_FAILED -> {
          val reason = it.int(DownloadManager.COLUMN_REASON)
          cleanupRecord(context, downloadId, deleteStaging = true)
          result("failed", error = downloadError(reason), bytesWritten = bytesWritten, totalBytes = totalBytes)
        }
        else -> result("failed", error = "Unknown system download state: $status", bytesWritten = bytesWritten, totalBytes = totalBytes)
      }
    }
  }

  // A Wi-Fi-only download stalls while the active network is metered.
  private fun waitingForWifi(context: Context, downloadId: Long): Boolean {
    if (!preferences(context).getBoolean(wifiOnlyKey(downloadId), false)) return false
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Without an active network this returns false, so waitingForWifi is reported only when a
    // metered network is actually active.
    return connectivity.activeNetwork != null && connectivity.isActiveNetworkMetered
  }

  private fun cancel(downloadId: Long) {
    val context = context()
    manager(context).remove(downloadId)
    cleanupRecord(context, downloadId, deleteStaging = true)
  }

  private fun finalizeDownload(context: Context, downloadId: Long) {
    val preferences = preferences(context)
    val destinationPath = preferences.getString(destinationKey(downloadId), null)
      ?: throw IllegalArgumentException("Model download destination was not recorded")
    val stagingPath = preferences.getString(stagingKey(downloadId), null)
      ?: throw IllegalArgumentException("Model download staging path was not recorded")
    // Rebuilding a file URI from the stored path re-applies the filesDir check before anything is
    // moved.
    val destinationFile = destinationFile(context, Uri.fromFile(File(destinationPath)).toString())
    val stagingFile = File(stagingPath).canonicalFile
    val stagingDirectory = requireNotNull(context.getExternalFilesDir(STAGING_DIRECTORY)).canonicalFile
    // The staged file must sit directly in the staging directory and be a regular file.
    if (stagingFile.parentFile != stagingDirectory || !stagingFile.isFile) {
      throw IllegalArgumentException("Completed model download is missing from app-specific storage")
    }

    destinationFile.parentFile?.mkdirs()
    // Any existing destination is deleted first so that the rename or copy replaces it.
    if (destinationFile.exists()) destinationFile.delete()
    val directRename = stagingFile.renameTo(destinationFile)
    // renameTo fails across filesystems, such as external staging to internal files, so the code
    // falls back to copying and then deleting the staged file.
    if (!directRename) {
      stagingFile.inputStream().use { input ->
        destinationFile.outputStream().use { output -> input.copyTo(output) }
      }
      if (!stagingFile.delete()) throw IllegalArgumentException("Could not clean up staged model download")
    }
    // The staged file has already been moved or deleted, so only the preference entries are
    // removed.
    cleanupRecord(context, downloadId, deleteStaging = false)
  }

  private fun destinationFile(context: Context, destinationUri: String): File {
    val uri = Uri.parse(destinationUri)
    if (uri.scheme != "file") throw IllegalArgumentException("Model download destination must be a file URI")
    // canonicalFile resolves ".." segments and symlinks before the prefix test. Adding the
    // separator means filesDir itself, or a sibling such as "files2", does not pass.
    val destinationFile = File(requireNotNull(uri.path)).canonicalFile
    val filesDirectory = context.filesDir.canonicalFile
    if (!destinationFile.path.startsWith(filesDirectory.path + File.separator)) {
      throw IllegalArgumentException("Model download destination is outside app storage")
    }
    return destinationFile
  }

  private fun cleanupRecord(context: Context, downloadId: Long, deleteStaging: Boolean) {
    val preferences = preferences(context)
    // The result of the delete is ignored, and the preference entries are removed either way.
    if (deleteStaging) preferences.getString(stagingKey(downloadId), null)?.let { File(it).delete() }
    preferences.edit()
      .remove(destinationKey(downloadId))
      .remove(stagingKey(downloadId))
      .remove(wifiOnlyKey(downloadId))
      .apply()
  }

  /**
   * Numbers are sent as Double for JavaScript, and a totalBytes of -1 means the size is unknown.
   * The error and waitingForWifi keys appear only when they are set.
   */
  private fun result(
    state: String,
    bytesWritten: Long = 0,
    totalBytes: Long = -1,
    error: String? = null,
    waitingForWifi: Boolean = false
  ): Map<String, Any?> = buildMap {
    put("state", state)
    put("bytesWritten", bytesWritten.toDouble())
    put("totalBytes", totalBytes.toDouble())
    if (error != null) put("error", error)
    if (waitingForWifi) put("waitingForWifi", true)
  }

  /**
   * Named DownloadManager error codes get fixed messages. Otherwise COLUMN_REASON carries the HTTP
   * status, so 404 becomes "Model download failed with HTTP 404".
   */
  private fun downloadError(reason: Int): String = when (reason) {
    DownloadManager.ERROR_CANNOT_RESUME -> "The system could not resume the model download"
    DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Download storage is unavailable"
    DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "A download file already exists"
    DownloadManager.ERROR_FILE_ERROR -> "The system could not write the model file"
    DownloadManager.ERROR_HTTP_DATA_ERROR -> "The model server returned invalid data"
    DownloadManager.ERROR_INSUFFICIENT_SPACE -> "There is not enough storage for this model"
    DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "The model download redirected too many times"
    DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "The model server rejected the download"
    DownloadManager.ERROR_UNKNOWN -> "The system download failed"
    in 400..599 -> "Model download failed with HTTP $reason"
    else -> "Model download failed (system reason $reason)"
  }

  private fun Cursor.int(column: String): Int =
    getInt(getColumnIndexOrThrow(column))

  private fun Cursor.long(column: String): Long =
    getLong(getColumnIndexOrThrow(column))

  /**
   * Every operation resolves its context here and fails with this message when React has no active
   * context.
   */
  private fun context(): Context =
    appContext.reactContext ?: throw IllegalArgumentException("Background model downloads require an active Android context")

  private fun manager(context: Context): DownloadManager =
    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

  private fun preferences(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  /**
   * Keys are namespaced by id, so download 42 uses "destination:42", "staging:42" and
   * "wifiOnly:42".
   */
  private fun destinationKey(downloadId: Long): String = "destination:$downloadId"
  private fun stagingKey(downloadId: Long): String = "staging:$downloadId"
  private fun wifiOnlyKey(downloadId: Long): String = "wifiOnly:$downloadId"

  private companion object {
    /**
     * A single private preferences file holds the records for all in-flight downloads.
     */
    const val PREFERENCES = "background-model-downloads"
    /**
     * The name of the subdirectory under getExternalFilesDir that holds the .part staging files.
     */
    const val STAGING_DIRECTORY = "model-downloads"
  }
}
