/*
 * Checks a LAN host for a newer build of this app and offers to install it. A ContentProvider is
 * used only for its onCreate, which reads three manifest meta-data values and registers activity
 * lifecycle callbacks. When the configured activity resumes, a background thread pings the host,
 * fetches a JSON version list over HTTP and picks the entry for the configured project. That
 * entry's version code is compared with the running app's, and then its version name through
 * compareVersionName. A newer build is downloaded as an APK, or reused if already on disk, and a
 * dialog that back or outside taps cannot dismiss offers to install it.
 */
package xyz.galdania.update

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.base.Request
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.min
import unnamed.postUI
import unnamed.versionCode
import unnamed.versionName

/**
 * Query, insert, update, delete and getType return nothing, so the provider exposes no data;
 * registering the lifecycle callbacks in onCreate is its whole effect.
 */
class InitProvider : ContentProvider() {
    /**
     * Set to true before the worker thread starts, so later resumes of the target activity skip
     * the check; nothing in this class resets it, so the check runs at most once per provider
     * instance.
     */
    var downloadOnce = false

    override fun onCreate(): Boolean {
        // Each value falls back to the same default when context is null or getMetaData finds no
        // entry; page is matched against the activity's simple class name, proj selects the entry
        // in the server list, and host is used for both the ping and the HTTP URL.
        val defaultActivity = context?.getMetaData("page", "MainActivity") ?: "MainActivity"
        val defaultProject = context?.getMetaData("proj", "yjxy_phone") ?: "yjxy_phone"
        val defaultHost = context?.getMetaData("host", "10.10.6.33") ?: "10.10.6.33"
        Log.d("InitProvider", "onCreate: ++++++++++  $defaultActivity  $defaultProject")
        (context!!.applicationContext as Application)
            .registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?
                ) {
                }

                override fun onActivityStarted(activity: Activity) {}
                // Only resume is handled, so the check starts when the configured activity first
                // reaches the foreground rather than at process start.
                override fun onActivityResumed(activity: Activity) {

                    // localClassName can carry a package-relative prefix such as
                    // "ui.MainActivity"; keeping the part after the last dot reduces it to
                    // "MainActivity" so it matches the plain name from meta-data.
                    val classname = activity.localClassName.split(".").last()
                    Log.d("InitProvider", "+++++++++ onActivityResumed: $classname")

                    // Resumes of any other activity are only logged.
                    if (classname == defaultActivity) {
                        Log.d("InitProvider", "onActivityResumed: 开始ping")
                        try {
                            if (!downloadOnce) {
                                downloadOnce = true
                                // exec and waitFor block until ping exits, so the whole check runs
                                // on a new thread instead of the thread that delivers lifecycle
                                // callbacks.
                                thread {
                                    // Exit status 0 means ping got replies; -c 3 sends three
                                    // packets and -w 300 caps the run in seconds, while a failure
                                    // to start the process becomes -1, which skips the HTTP
                                    // request.
                                    val result = try {
                                        Runtime.getRuntime()
                                            .exec("ping -c 3 -w 300 $defaultHost")
                                            .waitFor()
                                    } catch (e: Exception) {
                                        Log.d("InitProvider", "异常：$e")
                                        -1
                                    }

                                    if (result == 0) {
                                        Log.d("InitProvider", "onActivityResumed: ping通 准备请求")
                                        // The server is expected on port 1337; a body that does
                                        // not parse into the expected list ends in the catch below
                                        // and is only logged.
                                        OkGo.get<String>("http://$defaultHost:1337/apiforvue")
                                            .execute(object : StringCallback() {
                                                @SuppressLint("NotifyDataSetChanged")
                                                override fun onSuccess(response: Response<String>?) {
                                                    // A null response or body skips parsing, so the user
                                                    // sees nothing.
                                                    val body = response?.body()
                                                    if (body != null) try {
                                                        // The date pattern only affects Date fields of
                                                        // UpdateInfo during this parse.
                                                        val gsonBuilder = GsonBuilder()
                                                            .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                                        val gson = gsonBuilder.create()

                                                        // The TypeToken gives Gson the full type of
                                                        // UpdateInfo, which is iterated below, so its
                                                        // elements carry project, code, name, url, time and
                                                        // an optional sub list.
                                                        val updateInfoType =
                                                            object :
                                                                    TypeToken<UpdateInfo>() {}.type
                                                        val update =
                                                            gson.fromJson<UpdateInfo>(
                                                                body,
                                                                updateInfoType
                                                            )

                                                        // 解析完毕
                                                        var find = false
                                                        // These hold the chosen entry's values; if nothing
                                                        // matches, tempUrl stays empty and find ends up
                                                        // true.
                                                        var tempCode = 0
                                                        var tempName = ""
                                                        var tempUrl = ""
                                                        var tempTime: Any? = ""

                                                        // An exact project match wins, and sub-projects are
                                                        // searched only when there is none.
                                                        val info =
                                                            update.firstOrNull {
                                                                it.project == defaultProject
                                                            }
                                                        if (info == null) {
                                                            find = true
                                                            // A sub-project matches when parent project,
                                                            // underscore and sub_proj spell defaultProject, e.g.
                                                            // project "yjxy" with sub_proj "phone" matches
                                                            // "yjxy_phone"; the parent's code, name and time are
                                                            // used with the sub-project's own sub_url, and the
                                                            // first match ends the loop.
                                                            loop@ for (proj in update) {
                                                                val findIt =
                                                                    proj.sub?.firstOrNull {
                                                                        proj.project +
                                                                                '_' +
                                                                                it.sub_proj ==
                                                                                defaultProject
                                                                    }
                                                                if (findIt != null) {
                                                                    tempCode = proj.code
                                                                    tempName = proj.name
                                                                    tempUrl = findIt.sub_url
                                                                    tempTime = proj.time
                                                                    find = false
                                                                    break@loop
                                                                }
                                                            }
                                                        } else {
                                                            tempCode = info.code
                                                            tempName = info.name
                                                            // A null url is stored as an empty string so tempUrl
                                                            // stays non-null.
                                                            tempUrl = info.url ?: ""
                                                            tempTime = info.time
                                                        }
                                                        // The running app's code and name, read through the
                                                        // imported helpers, are the baseline for both
                                                        // comparisons below.
                                                        val appVerCode = activity.versionCode()
                                                        val appVerName = activity.versionName()
                                                        Log.d(
                                                            "InitProvider",
                                                            "当前应用信息: ${appVerCode}  $appVerName \n最新版本信息：$tempCode  ${tempName}"
                                                        )
                                                        // Version code decides first: a higher server code
                                                        // downloads at once, a lower one does nothing, and
                                                        // only an equal code falls through to names; e.g.
                                                        // app code 5 against server 6 downloads, and 5
                                                        // against 5 with names "1.0.1" and "1.0.2" downloads
                                                        // through compareVersionName.
                                                        when {
                                                            find -> {
                                                                Log.d("InitProvider", "没有对应的项目！")
                                                            }
                                                            (tempCode > appVerCode) -> {
                                                                downloadUpdate(
                                                                    tempUrl,
                                                                    tempCode,
                                                                    tempName,
                                                                    activity
                                                                )
                                                            }
                                                            (tempCode == appVerCode) -> {
                                                                // The lambda runs only when tempName ranks above
                                                                // appVerName, so identical names never start a
                                                                // download.
                                                                compareVersionName(
                                                                    appVerName,
                                                                    tempName
                                                                ) {
                                                                    Log.d(
                                                                        "InitProvider",
                                                                        "需要更新: $tempCode  $tempName $tempUrl"
                                                                    )
                                                                    downloadUpdate(
                                                                        tempUrl,
                                                                        tempCode,
                                                                        tempName,
                                                                        activity
                                                                    )
                                                                }
                                                            }
                                                            else -> {}
                                                        }
                                                    } catch (e: Exception) {
                                                        // Any parse error, or an exception while matching or
                                                        // starting the download, is logged and swallowed,
                                                        // and the app keeps running without an update.
                                                        Log.d("InitProvider", "异常：$e")
                                                    }
                                                }

                                                /** 开始下载 */
                                                private fun downloadUpdate(
                                                    url: String,
                                                    code: Int,
                                                    name: String,
                                                    activity: Activity,
                                                    ignore: Boolean = false
                                                ) {
                                                    val urlFileName = url.split("/").last()
                                                    // The local name joins the URL's file stem, the
                                                    // version code and the version name with slashes
                                                    // turned into underscores, e.g.
                                                    // ".../app.release.apk" with code 12 and name
                                                    // "1.2/b" gives "app-12-1.2_b.apk";
                                                    // split(".").first() keeps only the text before the
                                                    // first dot.
                                                    val filename =
                                                        urlFileName.split(".").first() +
                                                                '-' +
                                                                code +
                                                                '-' +
                                                                name.replace('/', '_') +
                                                                ".apk"
                                                    // targetFile is built by plain string concatenation,
                                                    // while FileCallback below receives downloadDir and
                                                    // filename separately, so both name the same file
                                                    // only when downloadDir ends with a path separator.
                                                    val targetFile = File(downloadDir + filename)
                                                    // With ignore set, an existing file is deleted so
                                                    // the check below always downloads again; every call
                                                    // in this class leaves ignore false, so an earlier
                                                    // download with the same name is reused.
                                                    if (ignore &&
                                                        targetFile.exists() &&
                                                        targetFile.isFile
                                                    ) {
                                                        FileUtils.delete(targetFile)
                                                    }
                                                    // An APK already on disk under the same name skips
                                                    // the network and goes straight to the install
                                                    // dialog.
                                                    if (targetFile.exists() &&
                                                        targetFile.isFile
                                                    ) {
                                                        // 文件存在
                                                        showInstallDialog(activity, name, targetFile)
                                                    } else {
                                                        // 进行下载
                                                        OkGo.get<File>(url)
                                                            .execute(
                                                                object :
                                                                    FileCallback(
                                                                        downloadDir,
                                                                        filename
                                                                    ) {
                                                                    override fun onStart(
                                                                        request: Request<
                                                                            File,
                                                                            out Request<
                                                                                *,
                                                                                *>?>?
                                                                    ) {
                                                                    }

                                                                    // By the time this runs, OkGo has written the body
                                                                    // into downloadDir under filename, the same file
                                                                    // targetFile names.
                                                                    override fun onSuccess(
                                                                        response: Response<File>
                                                                    ) {
                                                                        Log.d(
                                                                            "InitProvider",
                                                                            "onSuccess: 下载完毕准备安装"
                                                                        )
                                                                        thread {
                                                                            showInstallDialog(
                                                                                activity,
                                                                                name,
                                                                                targetFile
                                                                           )
                                                                        }
                                                                    }

                                                                    // Download failures and progress are ignored, so a
                                                                    // failed download shows nothing, and since
                                                                    // downloadOnce is already true, it is not retried in
                                                                    // this provider instance.
                                                                    override fun onError(
                                                                        response: Response<File>
                                                                    ) {}
                                                                    override fun downloadProgress(
                                                                        progress: Progress
                                                                    ) {}
                                                                }
                                                            )
                                                    }
                                                }

                                                private fun showInstallDialog(
                                                    activity: Activity,
                                                    name: String,
                                                    targetFile: File
                                                ) {
                                                    // The finishing and destroyed check keeps the dialog
                                                    // off an activity that went away while the ping,
                                                    // request or download ran, because showing a dialog
                                                    // on such an activity can fail when its window is
                                                    // added.
                                                    postUI {
                                                        if (activity.isFinishing || activity.isDestroyed) return@postUI
                                                        // Only the two buttons close the dialog: cancel does
                                                        // nothing, and install passes the APK's absolute
                                                        // path to AppUtils.installApp.
                                                        AlertDialog.Builder(activity)
                                                            .setTitle("开发环境更新提示：")
                                                            .setCancelable(false)
                                                            .setMessage(
                                                                "检测到开发环境有更新：${name}！"
                                                            )
                                                            .setNeutralButton("取消") { _, _ -> }
                                                            .setPositiveButton("安装") { _, _ ->
                                                                AppUtils.installApp(
                                                                    targetFile.absolutePath
                                                                )
                                                            }
                                                            .show()
                                                    }
                                                }
                                            })
                                    } else {
                                        // An unreachable host ends the check silently, and because
                                        // downloadOnce is already true it is not retried on later
                                        // resumes.
                                        Log.d(
                                            "InitProvider",
                                            "onActivityResumed: 无法ping通 donothing"
                                        )
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // This catch covers only starting the thread; exceptions inside the
                            // thread are caught there.
                            Log.d("InitProvider", "异常：$e")
                        }
                    }
                }

                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle
                ) {
                }

                override fun onActivityDestroyed(activity: Activity) {}
            })
        // Returning true reports the provider as loaded; the callbacks stay registered because
        // nothing here unregisters them.
        return true
    }

    /**
     * Calls action when newVerName ranks above oldVerName, comparing dot-separated segments from
     * the left; it does nothing when the new name is equal or lower.
     */
    fun compareVersionName(oldVerName: String,
                           newVerName: String,
                           action:() ->Unit
                           ){
        val oldVersionArray = oldVerName.split(".")
        val newVersionArray = newVerName.split(".")
        // With equal segment counts, the first differing numeric segment decides: "1.2.9" to
        // "1.3.0" calls action at index 1, while "1.3.0" to "1.2.9" returns there.
        if (oldVersionArray.size == newVersionArray.size) {
            oldVersionArray.forEachIndexed { index, it ->
                try {
                    if(newVersionArray[index].toInt() > it.toInt()){
                        action()
                        return
                    }
                    // Equal numeric segments fall through to the next index, so identical names
                    // never call action.
                    if(newVersionArray[index].toInt() < it.toInt()) return
                } catch (_: Exception) {
                    // A segment that fails toInt is compared by prefix: dev with dev and rc with
                    // rc by the number after the prefix, e.g. "dev2" to "dev5" calls action, and
                    // an rc segment outranks a dev one; other pairs, such as dev after rc, do
                    // nothing and the loop moves to the next index.
                    if (newVersionArray[index].startsWith("dev") && it.startsWith("dev") ){
                        if(newVersionArray[index].substring(3).toInt() > it.substring(3).toInt()){
                            action()
                        }
                    }else if (newVersionArray[index].startsWith("rc") && it.startsWith("rc") ){
                        if(newVersionArray[index].substring(2).toInt() > it.substring(2).toInt()){
                            action()
                        }
                    } else if( newVersionArray[index].startsWith("rc") && it.startsWith("dev") ) {
                        action()
                    }
                }
            }
        } else {
            // Stays true while every compared segment is equal, so the length check below acts
            // only when no segment decided the result.
            var judgeEndFlag = true
            // Only the shared prefix is compared, e.g. "2.0" against "2.0.1" compares two
            // segments.
            val minLength = min(oldVersionArray.size, newVersionArray.size)
            for (index in 0 until minLength) {
                try {
                    if (newVersionArray[index].toInt() > oldVersionArray[index].toInt()) {
                        judgeEndFlag = false
                        action()
                        break
                    }
                    // A lower segment returns at once, so a longer new name such as "1.0.5" after
                    // "1.1" never reaches the length check.
                    if (newVersionArray[index].toInt() < oldVersionArray[index].toInt()) return
                } catch (e: Exception) {
                    // In names of different lengths, non-numeric segments are printed and skipped,
                    // so they neither call action nor end the comparison.
                    println(e.toString())
                }
            }
            // 在遍历完 依旧相等且新版本段数更多的情况下 认定旧版本早于新版本
            // 比如 0.0.0.1 -> 0.0.0.1.x || 0.0.0 -> 0.0.0.x
            if (judgeEndFlag && newVersionArray.size > oldVersionArray.size) {
                action()
            }
        }
    }


    /**
     * The data methods are inert: insert and query return null, and delete and update report zero
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri, values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    /**
     * Reads the application's manifest meta-data; a missing bundle or key returns def, and a
     * present value is cast to String.
     */
    private fun Context.getMetaData(key: String, def: String): String {
        val applicationInfo = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        )
        Log.d("InitProvider", "getMetaData: $packageName $applicationInfo.metaData")
        return applicationInfo.metaData?.get(key)?.let { it as String } ?: def
    }
}
