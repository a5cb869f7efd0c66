package xyz.galdania.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.blankj.utilcode.util.UtilsFileProvider
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MainActivity : Activity()

class OtherActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class InitProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The installed app has versionCode 1 and versionName 1.0.0. Against that, yjxy_phone is newer
     * by code (2). yjxy has the same code but a later name, so its sub entry pad serves yjxy_pad.
     */
    private val releases = """[
        {"project": "yjxy_phone", "code": 2, "name": "1.1.0", "url": "http://127.0.0.1:1337/phone.apk",
         "time": "2026-12-01 10:00:00"},
        {"project": "yjxy", "code": 1, "name": "1.0.1", "url": "http://127.0.0.1:1337/yjxy.apk",
         "sub": [{"sub_proj": "pad", "sub_url": "http://127.0.0.1:1337/pad.apk"}]}]"""

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(UtilsFileProvider::class.java)
        server.start(InetAddress.getByName("127.0.0.1"), 1337)
        // Answers go out in queue order: the first request gets the list and the second gets the
        // APK body.
        server.enqueue(MockResponse().setBody(releases))
        server.enqueue(MockResponse().setBody("apk"))
    }

    @After
    fun tearDown() = server.shutdown()

    /** Gives the app the values its manifest would (versionCode 1, versionName 1.0.0) and starts the provider. */
    private fun start(proj: String, host: String = "127.0.0.1"): InitProvider {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            applicationInfo!!.metaData = Bundle().apply {
                putString("page", "MainActivity")
                putString("proj", proj)
                putString("host", host)
            }
            @Suppress("DEPRECATION")
            versionCode = 1
            versionName = "1.0.0"
        }
        return Robolectric.setupContentProvider(InitProvider::class.java)
    }

    private fun resumePage() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Lets the main thread run for up to [millis] or until a dialog shows. */
    private fun awaitDialog(millis: Long = 20000): AlertDialog? {
        val end = System.currentTimeMillis() + millis
        // Idling runs what the network callbacks posted to the main thread, and the sleep gives
        // OkHttp's thread time to answer.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    }

    @Test
    fun newerReleaseIsDownloadedOnPageResumeAndCancelStartsNothing() {
        val provider = start("yjxy_phone")
        // Resuming an activity other than the meta-data's page must not start the check.
        Robolectric.buildActivity(OtherActivity::class.java).setup()
        assertFalse(provider.downloadOnce)
        resumePage()
        val dialog = awaitDialog()!!
        assertEquals("/apiforvue", server.takeRequest().path)
        // The APK comes from the release's url, and the saved file is named phone-2-1.1.0.apk,
        // from phone.apk, code 2 and name 1.1.0.
        assertEquals("/phone.apk", server.takeRequest().path)
        assertEquals("apk", File(downloadDir + "phone-2-1.1.0.apk").readText())
        assertEquals("开发环境更新提示：", shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)

        // The neutral button closes the dialog without starting the installer.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun noDialogOnPageDestroyedBeforeTheDownloadEnds() {
        start("yjxy_phone")
        val page = resumePage()
        // With a timeout, takeRequest returns null if the list is never requested, and the !! then
        // fails the test.
        assertEquals("/apiforvue", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        // The page goes away after the list request but before the download ends. The download
        // still completes, but no dialog is shown.
        page.pause().stop().destroy()
        assertNull(awaitDialog(5000))
        assertEquals("apk", File(downloadDir + "phone-2-1.1.0.apk").readText())
    }

    @Test
    fun releaseFoundThroughSubEntryWithSameCodeAndLaterNameDownloadsSubUrl() {
        // yjxy_pad is project yjxy plus sub_proj pad. The codes tie at 1, so the later name 1.0.1
        // decides and the sub_url is fetched.
        start("yjxy_pad")
        resumePage()
        awaitDialog()!!
        server.takeRequest()
        assertEquals("/pad.apk", server.takeRequest().path)
    }

    @Test
    fun nothingIsDownloadedWithoutReleaseForProjOrWithoutPingOrWithUnreadableList() {
        start("nothing_here")
        resumePage()
        assertEquals("/apiforvue", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        assertNull(awaitDialog(1000))
        // requestCount adds up across the three cases; a project with no release costs only the
        // list request.
        assertEquals(1, server.requestCount)

        // localhost answers no ping here (src/test/bin/ping), though its HTTP would: it is not asked
        start("yjxy_phone", host = "localhost")
        resumePage()
        assertNull(awaitDialog(3000))
        assertEquals(1, server.requestCount)

        // the next answer, setUp's "apk", is no release list: it is logged, not thrown on the main thread
        start("yjxy_phone")
        resumePage()
        assertEquals("/apiforvue", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        assertNull(awaitDialog(1000))
        // The second request got "apk" as its list, and no download followed.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun apkAlreadyDownloadedIsOfferedAndInstallStartsTheInstaller() {
        // The cache folder may not exist yet, so it is made before the APK is placed in it.
        File(downloadDir).mkdirs()
        File(downloadDir + "phone-2-1.1.0.apk").writeText("old")
        start("yjxy_phone")
        resumePage()
        val dialog = awaitDialog()!!
        // Only the list was requested: the APK already on disk under the expected name is offered
        // as it is.
        assertEquals(1, server.requestCount)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The installer intent views a content URI from utilcode's file provider, not a file path.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("xyz.galdania.update.utilcode.fileprovider", intent.data!!.authority)
        assertTrue("${intent.data}".startsWith("content://") && "${intent.data}".endsWith("/phone-2-1.1.0.apk"))
    }

    @Test
    fun compareVersionNameRunsActionOnlyForLaterName() {
        fun later(old: String, new: String): Boolean {
            var ran = false
            InitProvider().compareVersionName(old, new) { ran = true }
            return ran
        }
        assertTrue(later("1.0.0", "1.0.1"))
        assertFalse(later("1.0.0", "1.0.0"))
        assertFalse(later("1.2.0", "1.1.5"))
        assertTrue(later("1.0.dev1", "1.0.dev2"))
        assertFalse(later("1.0.dev2", "1.0.dev1"))
        assertTrue(later("1.0.rc1", "1.0.rc2"))
        // A dev part ranks below an rc part whatever its number (1.0.dev3 < 1.0.rc1), and a
        // missing part ranks lower (1.0 < 1.0.1, 1.2 < 1.2.3).
        assertTrue(later("1.0.dev3", "1.0.rc1"))
        assertFalse(later("1.0.rc1", "1.0.dev3"))
        assertTrue(later("1.0", "1.0.1"))
        assertTrue(later("1.0.0", "1.1"))
        assertFalse(later("2.0", "1.0.0"))
        assertFalse(later("1.2.3", "1.2"))
    }
}
