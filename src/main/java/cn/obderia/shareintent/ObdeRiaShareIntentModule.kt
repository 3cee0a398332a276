/*
 * Collects files shared into the app through send intents and hands them to JavaScript as metadata
 * maps. Every intent goes through captureIntent, whether it is the launch intent polled by the
 * async functions or one delivered later to OnNewIntent. captureIntent gathers stream URIs, drops
 * duplicates and file URIs inside the app's data directory, and queues one map per file, copying
 * readable content into a cache folder. The queue and the handled-intent set are touched only
 * while holding the queue's lock. consumeSharedFiles empties the queue, and a new intent emits an
 * event with the queued count.
 */
package cn.obderia.shareintent

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap

/**
 * Bridge for Android `ACTION_SEND` / `ACTION_SEND_MULTIPLE` share intents.
 */
class ObdeRiaShareIntentModule : Module() {
  /**
   * Identities of the intents read, so polling the launch intent again, also after a new intent,
   * does not re-add its files.
   */
  private val handledIntents = Collections.newSetFromMap(WeakHashMap<Intent, Boolean>())
  /**
   * Each entry holds uri, sourceUri, mimeType, name and size, and stays queued until
   * consumeSharedFiles takes it.
   */
  private val pending = mutableListOf<Map<String, Any?>>()

  override fun definition() = ModuleDefinition {
    Name("ObdeRiaShareIntent")

    Events("onSharedFilesAvailable")

    // Async calls and new intents come on different threads, so the queue is used under its lock.
    AsyncFunction("hasPendingSharedFiles") {
      synchronized(pending) {
        // The launch intent is polled first, so a share that started the app is queued before the
        // answer is given.
        captureCurrentIntent()
        pending.isNotEmpty()
      }
    }

    AsyncFunction("consumeSharedFiles") {
      synchronized(pending) {
        captureCurrentIntent()
        // A copy is returned because the queue is cleared next, so each file is delivered once.
        val snapshot = pending.toList()
        pending.clear()
        snapshot
      }
    }

    OnNewIntent {
      synchronized(pending) {
        captureIntent(it)
        // Marking it means a later poll that finds this same intent object as the activity's
        // intent does not queue its files again.
        handledIntents.add(it)
        // The count covers the whole queue, including earlier files not yet consumed.
        if (pending.isNotEmpty()) {
          sendEvent(
            "onSharedFilesAvailable",
            mapOf("count" to pending.size),
          )
        }
      }
    }
  }

  private fun captureCurrentIntent() {
    appContext.currentActivity?.intent?.let { intent ->
      if (intent !in handledIntents) {
        captureIntent(intent)
        handledIntents.add(intent)
      }
    }
  }

  private fun captureIntent(intent: Intent) {
    val action = intent.action
    if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
      return
    }
    // Queued entries are keyed by sourceUri, or by uri when that is missing, so sharing a URI that
    // is still queued adds nothing.
    val seen = pending.mapNotNull { it["sourceUri"] as? String ?: it["uri"] as? String }.toMutableSet()
    // A file URI into this app's own storage is skipped, so no sender gets private files read.
    val dataDir = (appContext.currentActivity ?: appContext.reactContext)?.applicationInfo?.dataDir
      ?.let { File(it).canonicalPath + File.separator }
    // dataDir ends with a separator, so a sibling directory whose name only begins like the data
    // dir is not matched, and canonicalPath resolves .. segments before the prefix test.
    streamUris(intent).forEach { uri ->
      val privateFile = uri.scheme == ContentResolver.SCHEME_FILE && dataDir != null &&
        File(uri.path.orEmpty()).canonicalPath.startsWith(dataDir)
      // seen.add returns false for a repeat, which also drops repeats inside this one intent.
      if (!privateFile && seen.add(uri.toString())) {
        pending.add(fileMetadata(uri, intent.type))
      }
    }
  }

  private fun streamUris(intent: Intent): List<Uri> {
    val uris = mutableListOf<Uri>()
    intent.clipData?.let { clip ->
      for (index in 0 until clip.itemCount) {
        // Clip items with no URI, such as text-only items, are skipped.
        clip.getItemAt(index).uri?.let(uris::add)
      }
    }
    // captureIntent lets only the two send actions through, so the else branch handles
    // SEND_MULTIPLE and its list extra.
    if (intent.action == Intent.ACTION_SEND) {
      parcelableUri(intent)?.let(uris::add)
    } else {
      uris.addAll(parcelableUris(intent))
    }
    // A URI found both in clipData and in the extra stays once, at its first position.
    return uris.distinctBy { it.toString() }
  }

  private fun parcelableUri(intent: Intent): Uri? {
    // API 33 and later use the typed getter, and older versions use the deprecated untyped one.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra(Intent.EXTRA_STREAM)
    }
  }

  private fun parcelableUris(intent: Intent): List<Uri> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
    }
  }

  private fun contentResolver(): ContentResolver? {
    return appContext.currentActivity?.contentResolver ?: appContext.reactContext?.contentResolver
  }

  private fun fileMetadata(uri: Uri, intentMime: String?): Map<String, Any?> {
    val resolver = contentResolver()
    var name: String? = null
    var size: Long? = null
    try {
      // Only the first row is read, and a missing column index of -1 or a null value leaves that
      // field null.
      resolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
          val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
          name = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) cursor.getString(nameIndex) else null
          size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else null
        }
      }
    } catch (_: SecurityException) {
      // Metadata is optional; keep whatever was read.
    }
    // The resolver's type wins, and the intent type is used only when it is null or the lookup is
    // refused.
    val mime = try {
      resolver?.getType(uri)
    } catch (_: SecurityException) {
      null
    } ?: intentMime
    val cachedUri = resolver?.let { copyInboundToCache(it, uri, name, mime) }
    // With a cached copy, size comes from the copy's length and falls back to the queried size.
    if (cachedUri != null) {
      val cacheSize = Uri.parse(cachedUri).path?.let { File(it).length() }
      return mapOf(
        "uri" to cachedUri,
        "sourceUri" to uri.toString(),
        "mimeType" to mime,
        "name" to name,
        "size" to (cacheSize ?: size),
      )
    }
    // If copying fails, the source URI is handed out as is.
    return mapOf(
      "uri" to uri.toString(),
      "sourceUri" to uri.toString(),
      "mimeType" to mime,
      "name" to name,
      "size" to size,
    )
  }

  private fun copyInboundToCache(
    resolver: ContentResolver,
    uri: Uri,
    name: String?,
    mime: String?,
  ): String? {
    val context = appContext.currentActivity ?: appContext.reactContext ?: return null
    val inboundDir = File(context.cacheDir, "shared-inbound")
    // Returning null here makes fileMetadata fall back to the source URI.
    if (!inboundDir.exists() && !inboundDir.mkdirs()) {
      return null
    }
    // The extension is added only when the cleaned name has no dot: for mime application/pdf and
    // name report, the file is report.pdf, and with no name it is shared.pdf.
    val extension = when {
      mime?.contains("pdf", ignoreCase = true) == true -> ".pdf"
      mime?.contains("png", ignoreCase = true) == true -> ".png"
      mime?.contains("jpeg", ignoreCase = true) == true || mime?.contains("jpg", ignoreCase = true) == true -> ".jpg"
      mime?.contains("heic", ignoreCase = true) == true || mime?.contains("heif", ignoreCase = true) == true -> ".heic"
      name?.contains('.') == true -> ""
      else -> ".bin"
    }
    // Runs of characters other than word characters, dots and hyphens become one underscore, so my
    // file (1).png turns into my_file_1_.png, and the result is cut to its first 80 characters.
    val safeName = ((name ?: "shared")
      .replace(Regex("[^\\w.\\-]+"), "_")
      .takeIf { it.isNotBlank() }
      ?: "shared").take(80)
    val finalName = if (safeName.contains('.')) safeName else "$safeName$extension"
    // The millisecond prefix keeps two shares of the same name from landing on one path.
    val destination = File(inboundDir, "${System.currentTimeMillis()}-$finalName")
    return try {
      resolver.openInputStream(uri)?.use { input ->
        FileOutputStream(destination).use { output -> input.copyTo(output) }
      } ?: return null
      // An empty copy is deleted and yields null, so the source URI is used instead.
      if (destination.isFile && destination.length() > 0) {
        Uri.fromFile(destination).toString()
      } else {
        destination.delete()
        null
      }
    } catch (_: SecurityException) {
      // Any partly written file is removed before falling back.
      destination.delete()
      null
    } catch (_: IOException) {
      destination.delete()
      null
    }
  }
}
