// The start: shares the files named on the command line with the two modules. Robolectric plays
// Android, a provider here plays the sending app, and the stand-in of stubs/ plays the Expo host.
package cn.obderia.shareintent.example

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.WindowManager
import cn.obderia.shareintent.ObdeRiaScreenShieldModule
import cn.obderia.shareintent.ObdeRiaShareIntentModule
import expo.modules.kotlin.AppContext
import java.io.File
import java.net.URLConnection
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val AUTHORITY = "cn.obderia.example.files"

/**
 * Joins the arguments with newlines into a system property, runs ShareExample through JUnit,
 * prints the stack trace of each failure and exits with 0 only when every test passed.
 */
fun main(args: Array<String>) {
  // Robolectric loads the example anew in its sandbox, so the file names travel as a property.
  System.setProperty("example.files", args.joinToString("\n"))
  // Makes Robolectric instrument the Android jar itself rather than use its preinstrumented jars.
  System.setProperty("robolectric.usePreinstrumentedJars", "false")
  val result = JUnitCore().run(ShareExample::class.java)
  result.failures.forEach { println(it.trace) }
  // Robolectric leaves its main thread running, which exec:java would wait for.
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Reads the names back on every call, so the provider and the test see the same list in argument
 * order. Splitting an empty or missing property gives one empty string, which the filter drops, so
 * no arguments means no files.
 */
private fun sharedFiles() =
  System.getProperty("example.files").orEmpty().split("\n").filter { it.isNotEmpty() }.map { File(it) }

/** The sending app: serves the shared files as content://AUTHORITY/<index>. */
class SharedFilesProvider : ContentProvider() {
  private fun file(uri: Uri) = sharedFiles()[uri.lastPathSegment!!.toInt()]

  override fun onCreate() = true

  /**
   * Always answers with one row of display name and byte length, whatever projection, selection or
   * order is asked for.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      addRow(arrayOf<Any>(file(uri).name, file(uri).length()))
    }

  /**
   * Guesses the type from the file name's extension alone, so an unknown extension gives null.
   */
  override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(file(uri).name)

  /**
   * Opens the file read-only whatever mode is requested.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  /**
   * Writes are not supported: insert gives null, and delete and update report zero rows changed.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareExample {
  /**
   * Builds one URI per file, by index. One file gives ACTION_SEND with a single EXTRA_STREAM. Any
   * other count, including zero, gives ACTION_SEND_MULTIPLE with a list, which is empty for no
   * files.
   */
  private fun shareIntent(): Intent {
    val uris = sharedFiles().indices.map { Uri.parse("content://$AUTHORITY/$it") }
    return if (uris.size == 1) {
      Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris[0])
    } else {
      Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }
  }

  private fun AppContext.consume() {
    // A rejected call leaves value null, and this cast then throws, which fails the run and prints
    // its trace.
    val files = callFunction("ObdeRiaShareIntent", "consumeSharedFiles").value as List<*>
    println("consumeSharedFiles: ${files.size} file(s)")
    files.forEach { println("  $it") }
  }

  @Test
  fun run() {
    // The provider must be registered before the activity is built, so that the intent's content
    // URIs resolve.
    Robolectric.setupContentProvider(SharedFilesProvider::class.java, AUTHORITY)
    // The share intent becomes the activity's launch intent, and setup drives the activity through
    // create, start and resume.
    val activity = Robolectric.buildActivity(Activity::class.java, shareIntent()).setup().get()
    // As the Expo host does: both modules on one AppContext over the running activity.
    val host = AppContext(activity.applicationContext, activity)
    host.install(ObdeRiaShareIntentModule())
    host.install(ObdeRiaScreenShieldModule())
    host.eventListener = { name, body -> println("event $name: $body") }

    // Asks once before and once after two consumes, so the output shows what a repeated consume
    // returns.
    println("hasPendingSharedFiles: ${host.callFunction("ObdeRiaShareIntent", "hasPendingSharedFiles").value}")
    host.consume()
    host.consume()
    println("hasPendingSharedFiles: ${host.callFunction("ObdeRiaShareIntent", "hasPendingSharedFiles").value}")

    println("new share of the same files to the running activity")
    // Sets the activity's intent as well as passing the intent to the modules, so both carry the
    // new share.
    val intent = shareIntent()
    activity.intent = intent
    host.onNewIntent(intent)
    host.consume()

    for (secure in listOf(true, false)) {
      val promise = host.callFunction("ObdeRiaScreenShield", "setSecureScreen", secure)
      // Runs the tasks posted to the main looper, so a promise settled there is seen before it is
      // read.
      shadowOf(Looper.getMainLooper()).idle()
      // A rejected promise prints its error code, a resolved one prints "resolved", and one not
      // yet settled prints "pending".
      val outcome = if (promise.settled) promise.errorCode ?: "resolved" else "pending"
      // The infix "and" binds tighter than "!=", so this tests the masked FLAG_SECURE bit.
      val flag = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
      println("setSecureScreen($secure): $outcome; FLAG_SECURE set: $flag")
    }
  }
}
