/*
 * Boots a host app under Robolectric against a release server on 127.0.0.1. It fills in the
 * manifest's meta-data and version (code 1, name 1.0.0), creates the providers and opens
 * MainActivity. It then waits up to 30 seconds for the update dialog, taps the dialog's positive
 * button and prints the install intent that the tap starts.
 */
package example

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import com.blankj.utilcode.util.UtilsFileProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import xyz.galdania.update.InitProvider

/** The host app's page: the update check runs when it resumes. */
class MainActivity : Activity()

/**
 * The start: a host app that does Android's part under Robolectric, against the release-server
 * stand-in (stubs/server/serve.sh). Run with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // what the app's manifest would give
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            applicationInfo!!.metaData = Bundle().apply {
                putString("page", "MainActivity")
                putString("proj", "yjxy_phone")
                putString("host", "127.0.0.1")
            }
            @Suppress("DEPRECATION")
            versionCode = 1
            versionName = "1.0.0"
        }
        // Android creates the manifest's providers when the app starts, then opens the app's page
        Robolectric.setupContentProvider(UtilsFileProvider::class.java)
        Robolectric.setupContentProvider(InitProvider::class.java)
        // setup runs create, start and resume in turn, so the update check begins here.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val end = System.currentTimeMillis() + 30000
        // Idling runs what the background network work posted to the main thread, and the sleep
        // gives that work time. The deadline ends the wait after 30000 ms.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? ?: error("no dialog: is the server up?")
        println("dialog: ${shadowOf(dialog).title} ${shadowOf(dialog).message}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idle again so the click's posted work has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        println("install intent: ${intent.action} ${intent.data} ${intent.type}")
    }
}
