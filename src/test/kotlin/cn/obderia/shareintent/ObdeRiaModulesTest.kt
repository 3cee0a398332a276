package cn.obderia.shareintent

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.WindowManager
import expo.modules.kotlin.AppContext
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

private const val AUTHORITY = "cn.obderia.test.files"

/** Served files by key: display name, type, and content (null when it can't be read). */
class TestFiles : ContentProvider() {
  /**
   * A null name or type is served as such. A null content makes openFile throw
   * FileNotFoundException and makes query report a null size.
   */
  data class Served(val name: String?, val type: String?, val content: ByteArray?)

  companion object {
    /**
     * Kept in the companion so that the provider instance Robolectric creates reads what the tests
     * put in.
     */
    val served = mutableMapOf<String, Served>()
  }

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      // getValue throws NoSuchElementException for a key that was never served.
      val file = served.getValue(uri.lastPathSegment!!)
      addRow(arrayOf<Any?>(file.name, file.content?.size))
    }

  override fun getType(uri: Uri) = served.getValue(uri.lastPathSegment!!).type

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val content = served.getValue(uri.lastPathSegment!!).content ?: throw FileNotFoundException("locked")
    // Writes the bytes to a new temp file in the provider's cache directory on every open, because
    // ParcelFileDescriptor.open needs a real file.
    val file = File.createTempFile("served", null, context!!.cacheDir).apply { writeBytes(content) }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ObdeRiaModulesTest {
  /**
   * Each event the modules send, as its name and body, in order. The list is not cleared between
   * launches within one test.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private lateinit var activity: Activity
  private lateinit var host: AppContext

  @Before
  fun serve() {
    // Clearing first keeps extra entries added by an earlier test from leaking into the next.
    TestFiles.served.clear()
    TestFiles.served["a"] = TestFiles.Served("a.txt", "text/plain", "alpha".toByteArray())
    TestFiles.served["b"] = TestFiles.Served("b.png", "image/png", byteArrayOf(1, 2, 3))
    Robolectric.setupContentProvider(TestFiles::class.java, AUTHORITY)
  }

  private fun uri(key: String) = Uri.parse("content://$AUTHORITY/$key")

  private fun share(vararg keys: String, type: String = "*/*") =
    Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(keys.map(::uri)))

  /**
   * Each call replaces both the activity and the host, so one test can try several launch intents
   * in a row.
   */
  private fun launch(intent: Intent) {
    activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
    host = AppContext(activity.applicationContext, activity)
    host.install(ObdeRiaShareIntentModule())
    host.install(ObdeRiaScreenShieldModule())
    host.eventListener = { name, body -> events += name to body }
  }

  private fun newIntent(intent: Intent) {
    activity.intent = intent
    host.onNewIntent(intent)
  }

  private fun hasPending() = host.callFunction("ObdeRiaShareIntent", "hasPendingSharedFiles").value

  @Suppress("UNCHECKED_CAST")
  private fun consume() = host.callFunction("ObdeRiaShareIntent", "consumeSharedFiles").value as List<Map<String, Any?>>

  private fun setSecure(secure: Boolean) = host.callFunction("ObdeRiaScreenShield", "setSecureScreen", secure)

  @Test
  fun hasPendingSharedFilesAnswersForShareIntentsOnly() {
    launch(share("a"))
    assertEquals(true, hasPending())
    launch(Intent(Intent.ACTION_VIEW, uri("a")))
    assertEquals(false, hasPending())
    val ownFile = File(activity.filesDir, "own").apply { writeText("private") }
    launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ownFile)))
    assertEquals(false, hasPending())
  }

  @Test
  fun consumeSharedFilesHandsOutEachCopyOnce() {
    launch(share("a", "b"))
    val files = consume()
    assertEquals(listOf(uri("a").toString(), uri("b").toString()), files.map { it["sourceUri"] })
    assertEquals(listOf("a.txt", "b.png"), files.map { it["name"] })
    assertEquals(listOf("text/plain", "image/png"), files.map { it["mimeType"] })
    assertEquals(listOf(5L, 3L), files.map { it["size"] })
    files.forEach { assertEquals(File(activity.cacheDir, "shared-inbound"), File(Uri.parse(it["uri"] as String).path!!).parentFile) }
    assertEquals("alpha", File(Uri.parse(files[0]["uri"] as String).path!!).readText())
    assertEquals(emptyList<Any>(), consume())
  }

  @Test
  fun onNewIntentSendsCountOfQueuedShares() {
    launch(Intent(Intent.ACTION_MAIN))
    newIntent(Intent(Intent.ACTION_VIEW, uri("a")))
    assertEquals(emptyList<Any>(), events)
    newIntent(share("a", "b"))
    assertEquals(listOf("onSharedFilesAvailable" to mapOf("count" to 2)), events)
  }

  @Test
  fun setSecureScreenTogglesFlagSecureAndResolves() {
    launch(Intent(Intent.ACTION_MAIN))
    fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    assertTrue(setSecure(true).settled && secure())
    assertTrue(setSecure(false).settled && !secure())
    host.currentActivity = null
    assertNotNull(setSecure(true).errorCode)
  }

  @Test
  fun eachSharedUriIsQueuedOnce() {
    // The clip holds a and b, while EXTRA_STREAM repeats a. The test expects a and b once each,
    // not a twice.
    val clip = ClipData.newRawUri("", uri("a")).apply { addItem(ClipData.Item(uri("b"))) }
    launch(Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uri("a")).apply { clipData = clip })
    assertEquals(listOf(uri("a").toString(), uri("b").toString()), consume().map { it["sourceUri"] })
    assertEquals(emptyList<Any>(), consume())
    // Two identical shares must each report a count of 1, and leave one file to consume.
    newIntent(share("a"))
    newIntent(share("a"))
    assertEquals(listOf(1, 1), events.map { it.second!!["count"] })
    assertEquals(1, consume().size)
    // Passes the intent without updating activity.intent, and still expects b to be the only file
    // consumed.
    host.onNewIntent(share("b"))
    assertEquals(listOf(uri("b").toString()), consume().map { it["sourceUri"] })
  }

  @Test
  fun copiesGetSafeNamesWithMimeSuffix() {
    // Expects each run of unsafe characters to become one underscore, so " (" and ")" turn "My
    // scan (1).pdf" into "My_scan_1_.pdf". A name without an extension takes one from its type
    // ("photo" becomes "photo.jpg"), and a missing name becomes "shared.png".
    TestFiles.served["scan"] = TestFiles.Served("My scan (1).pdf", "application/pdf", byteArrayOf(1))
    TestFiles.served["photo"] = TestFiles.Served("photo", "image/jpeg", byteArrayOf(1))
    TestFiles.served["unnamed"] = TestFiles.Served(null, "image/png", byteArrayOf(1))
    launch(share("scan", "photo", "unnamed"))
    val names = consume().map { Uri.parse(it["uri"] as String).lastPathSegment!! }
    assertEquals(listOf("My_scan_1_.pdf", "photo.jpg", "shared.png"), names.map { it.substringAfter('-') })
    assertTrue(names.all { it.matches(Regex("\\d+-.+")) })
  }

  @Test
  fun unreadableOrEmptyFilesKeepSourceUriAndUntypedFilesTakeIntentType() {
    TestFiles.served["empty"] = TestFiles.Served("empty.txt", "text/plain", ByteArray(0))
    TestFiles.served["locked"] = TestFiles.Served("locked.txt", "text/plain", null)
    TestFiles.served["untyped"] = TestFiles.Served("notes.md", null, "# notes".toByteArray())
    launch(share("empty", "locked", "untyped", type = "text/markdown"))
    val files = consume()
    assertEquals(listOf(uri("empty").toString(), uri("locked").toString()), files.take(2).map { it["uri"] })
    assertEquals(listOf(0L, null), files.take(2).map { it["size"] })
    assertEquals("text/markdown", files[2]["mimeType"])
    // list() gives null if the directory does not exist. The test expects it to hold exactly the
    // one copy, so nothing was written for the empty or the unreadable file.
    val inbound = File(activity.cacheDir, "shared-inbound").list()!!.toList()
    assertEquals(listOf(Uri.parse(files[2]["uri"] as String).lastPathSegment), inbound)
  }
}
