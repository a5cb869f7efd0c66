/*
 * Helpers that post work to the main looper and read this app's versionCode and versionName from
 * PackageManager; a null versionName becomes an empty string.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Runs [block] on the main thread. */
fun postUI(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** The running app's versionCode. */
@Suppress("DEPRECATION")
fun Context.versionCode(): Int = packageManager.getPackageInfo(packageName, 0).versionCode

/** The running app's versionName. */
fun Context.versionName(): String = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
