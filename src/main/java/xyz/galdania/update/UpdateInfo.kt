/*
 * Shapes for the release list: each Release has a project, a version code and name, an optional
 * APK url and time, and optional sub-project APKs. downloadDir ends in a slash so that file names
 * can be appended to it.
 */
package xyz.galdania.update

import com.blankj.utilcode.util.PathUtils
import java.util.Date

/** The release list that the release server's /apiforvue answers with. */
class UpdateInfo : ArrayList<UpdateInfo.Release>() {
    data class Release(
        val project: String,
        val code: Int,
        val name: String,
        val url: String?,
        val time: Date?,
        val sub: List<Sub>?
    )

    /** A sub-project's APK: it is the release for `project_sub_proj`. */
    data class Sub(val sub_proj: String, val sub_url: String)
}

/** The folder that APKs are downloaded to: the app's own cache, which needs no permission. */
val downloadDir: String
    get() = PathUtils.getInternalAppCachePath() + "/"
