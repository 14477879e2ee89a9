/*
 * Full-screen launch activity that runs a privacy agreement, a splash image sequence and a runtime
 * permission request before starting the activity handling the com.super.sdk.MAIN action in this
 * package. Until the "privacy_type" flag is stored in the "user" preferences, onCreate shows a
 * privacy dialog and onResume returns early. In that case the dialog's agree callback starts the
 * splash itself, and refusing ends the process. The needed permissions are the
 * Constant.NEED_PERMISSIONS keys that the manifest also declares. After the splash,
 * checkPermissions requests the missing ones, and onRequestPermissionsResult either hands off
 * through onSplashEnd or shows a dialog offering the app settings screen or exit.
 */
package com.mellerel.application

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageView

import com.qipa.utils.SuperUtil
import com.mellerel.superutil.Constant
import com.mellerel.superutil.ScreenUtils

class MySplashActivity3 : Activity() {
    private val ACTION_SUPER_SDK_MAIN = "com.super.sdk.MAIN"
    private val REQUEST_CODE_PERMISSIONS = 110
    private var needPermissions: ArrayList<String>? = null
    var preferences: SharedPreferences? = null
    lateinit var imageView: ImageView
    var splashIndex = 0
    private var privacy_type = false

    var splashStop = false
    private var checkedPermissions = false
    private var uiVisible = false

    var firstResume = true
    /**
     * Starts false here, so each resume after splashStop reruns checkPermissions until a full
     * grant sets it.
     */
    var permissionsReady = false
    var splashResIds: ArrayList<Int> = ArrayList()
    private val ungrantedPermissions = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The "user" file holds the privacy flag that is read both here and in onResume.
        preferences = getSharedPreferences("user", MODE_PRIVATE)
        if (!preferences!!.getBoolean("privacy_type", false)) {
            val dialogs = PrivacyDialog1(this)
            // 设置游戏id
            dialogs.setGameId(SuperUtil.getManifest("Super_Game_ID"))
            // 设置监听
            dialogs.setListener(object : DialogListener {
                // Because onResume returned early while the flag was unset, this callback repeats
                // onResume's branches. It relies on splashResIds and needPermissions, which are
                // filled later in this onCreate.
                override fun isAgreement(isAgree: Boolean) {
                    if (isAgree) { // true
                        val edit = preferences?.edit()
                        edit?.putBoolean("privacy_type",true)
                        // commit writes synchronously, so the flag is stored before the splash
                        // starts and later resumes pass the check in onResume.
                        edit?.commit()
                        if (firstResume) { // 首次同意后展示闪屏
                            firstResume = false
                            if (splashResIds.isEmpty()) { // 没有闪屏资源，结束闪屏，尝试去申请权限
                                splashStop = true
                                checkPermissions()
                            } else { // 否则，展示闪屏
                                showSplash()
                            }
                        } else if (splashStop) { // 闪屏已结束，继续申请权限
                            if (permissionsReady) { // 所需权限已经申请完毕，结束闪屏
                                onSplashEnd()
                            } else { // 否则，再尝试去申请权限
                                checkPermissions()
                            }
                        }
                    } else { // false
                        // Refusing the terms ends the whole process instead of only finishing this
                        // activity.
                        System.exit(0)
                    }
                }
            })
            // 显示弹窗
            dialogs.show()
        }

        // 获取需要申请的权限，没有则为空list
        needPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getNeedPermissions()
        } else {
            ArrayList()
        }

        // 读取闪屏资源
        val prefix = if (ScreenUtils.isVerticalScreen(this)) {
            "super_splash_v_"
        } else {
            "super_splash_h_"
        }
        // Names are probed upward from 0 and stop at the first missing one: super_splash_h_0 and
        // _1 present but _2 absent gives two ids.
        if (findDrawableId(prefix + "0") != 0) {
            var i = 0
            while (true) {
                val resId = findDrawableId(prefix + i)
                if (resId != 0) {
                    splashResIds.add(resId)
                } else {
                    break
                }
                i++
            }
        }

        // 设置视图
        imageView = ImageView(this)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.visibility = ImageView.INVISIBLE
        imageView.setBackgroundColor(backgroundColor)
        setContentView(imageView)
    }

    override fun onBackPressed() {
        // 空实现
    }

    fun showSplash() {
        if (splashIndex < splashResIds.size) {
            val resId = splashResIds[splashIndex]
            imageView.setImageResource(resId)
            val showIn = AlphaAnimation(0.0f, 1.0f)
            // Both fades accelerate here. The image fades in during 0–500 ms and fades out during
            // 1500–2000 ms, and the end listener then advances to the next image.
            showIn.interpolator = AccelerateInterpolator()
            showIn.duration = 500
            val showOut = AlphaAnimation(1.0f, 0.0f)
            showOut.interpolator = AccelerateInterpolator()
            showOut.startOffset = 1500
            showOut.duration = 500
            val animationSet = AnimationSet(false)
            animationSet.addAnimation(showIn)
            animationSet.addAnimation(showOut)
            animationSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    ++splashIndex
                    imageView.visibility = ImageView.INVISIBLE
                    showSplash()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            imageView.startAnimation(animationSet)
            // Made visible once the animation starts; the end listener hides it again before the
            // next image.
            imageView.visibility = ImageView.VISIBLE
        } else {
            splashStop = true
            checkPermissions()
        }
    }

    private fun findDrawableId(resName: String): Int {
        val resources = resources
        val packageName = packageName
        return resources.getIdentifier(resName, "drawable", packageName)
    }

    private fun getRequestedPermissions(): List<String> {
        val requestedPermissions: MutableList<String> = ArrayList()
        val packageInfo: PackageInfo
        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest; the array is null when
            // nothing is declared, which the let call skips.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            packageInfo.requestedPermissions?.let { requestedPermissions.addAll(it) }
        } catch (e: PackageManager.NameNotFoundException) {
            // On lookup failure the list stays empty, so no permission is treated as needed.
            e.printStackTrace()
        }
        return requestedPermissions
    }

    private fun getNeedPermissions(): ArrayList<String> {
        val needPermissions = ArrayList<String>()
        val requestedPermissions = getRequestedPermissions()
        // The result keeps the iteration order of the keys of this map, restricted to the
        // permissions the manifest declares.
        val needPermissionSet: Set<String> = Constant.NEED_PERMISSIONS.keys
        for (needPermission in needPermissionSet) {
            if (requestedPermissions.contains(needPermission)) {
                needPermissions.add(needPermission)
            }
        }
        return needPermissions
    }

    override fun onResume() {
        super.onResume()

        uiVisible = true
        // Until the privacy terms are agreed, the dialog's answer starts the splash instead.
        if (!preferences!!.getBoolean("privacy_type", false)) return
        if (firstResume) { // 首次调用 onResume 来展示闪屏
            firstResume = false
            if (splashResIds.isEmpty()) { // 没有闪屏资源，结束闪屏，尝试去申请权限
                splashStop = true
                checkPermissions()
            } else { // 否则，展示闪屏
                showSplash()
            }
        } else if (splashStop) { // 闪屏结束后再次调用 onResume 来申请权限
            if (permissionsReady) { // 所需权限已经申请完毕，结束闪屏
                onSplashEnd()
            } else { // 否则，再尝试去申请权限
                checkPermissions()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        uiVisible = false
    }

    fun checkPermissions() {
        if (!uiVisible) return
        // Only the first call that passes the visibility check does the work. After a denial, a
        // later resume returns here, so the settings dialog is the remaining route.
        if (checkedPermissions) return
        checkedPermissions = true

        ungrantedPermissions.clear()
        for (permission in needPermissions!!) {
            if (isPermissionMissing(permission)) {
                ungrantedPermissions.add(permission)
            }
        }
        if (ungrantedPermissions.isEmpty()) { // 所需的权限都授予了
            permissionsReady = true
            onSplashEnd()
            return
        }

        // 申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // requestPermissions exists only from API 23; its answer arrives in
            // onRequestPermissionsResult.
            requestPermissions(ungrantedPermissions.toTypedArray(), REQUEST_CODE_PERMISSIONS)
        }
    }

    // 返回 true 表示该权限尚未授予
    private fun isPermissionMissing(permission: String?): Boolean {
        // Below 6.0 the result is false, so every permission counts as granted and
        // checkPermissions goes straight to onSplashEnd.
        requireNotNull(permission) { "permission is null" }
        // 6.0 才用动态权限
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            ungrantedPermissions.clear()
            // The ungranted list is rebuilt from the grant results; if grantResults is empty, it
            // stays empty and the hand-off proceeds.
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ungrantedPermissions.add(permissions[i]!!)
                }
            }
            if (ungrantedPermissions.isEmpty()) { // 所需的权限都授予了
                permissionsReady = true
                onSplashEnd()
            } else { // 如果有权限没有被允许，则提示
                showPermissionsPromptDialog()
            }
        }
    }

    /**
     * Sets splashStop, limits the intent to this package so only an activity of this app can
     * answer it, and then finishes so the splash leaves the back stack.
     */
    fun onSplashEnd() {
        splashStop = true
        val intent = Intent(ACTION_SUPER_SDK_MAIN)
        // 只在本应用内查找目标 Activity
        intent.setPackage(packageName)
        startActivity(intent)
        finish()
    }

    /**
     * Builds a message from the app label, the settings path and one bullet per distinct prompt
     * text. For example, two denied permissions mapped to the same text in
     * Constant.NEED_PERMISSIONS give a single bullet.
     */
    private fun showPermissionsPromptDialog() {
        val applicationInfo: ApplicationInfo = applicationInfo
        val appName = applicationInfo.loadLabel(packageManager)
        val builder = StringBuilder()
        builder.append("【$appName】需要获取以下权限，以正常使用。")
        builder.append("\n\n设置路径：设置->应用->$appName->权限\n")
        val promptPermissions: MutableList<String> = ArrayList()
        for (ungrantedPermission in ungrantedPermissions) {
            val permissionPrompt = Constant.NEED_PERMISSIONS[ungrantedPermission] as String
            if (!promptPermissions.contains(permissionPrompt)) {
                promptPermissions.add(permissionPrompt)
                builder.append("\n · $permissionPrompt")
            }
        }

        // The negative button finishes the activity, and the positive button opens this app's
        // settings page.
        val alertDialog = AlertDialog.Builder(this)
                .setTitle("权限")
                .setMessage(builder)
                .setNegativeButton("退出游戏") { dialog, which -> finish() }
                .setPositiveButton("去设置") { dialog, which -> gotoAppSettingsUI() }
                .create()
        // Touches outside the dialog do not dismiss it, so the user has to pick one of the two
        // buttons.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    fun gotoAppSettingsUI() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package:" URI selects this app's details page in the system settings.
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
        // Finishing means this activity is not resumed when the settings screen closes.
        finish()
    }

    val backgroundColor: Int
        get() = Color.WHITE
}
