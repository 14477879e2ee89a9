/*
 * Full-screen launch activity that shows a sequence of splash drawables and then starts the
 * activity handling the com.super.sdk.MAIN action inside this package. onCreate collects the
 * splash images for the current orientation and the permission list. On the first onResume,
 * showSplash starts and calls itself again from each animation end until the images run out. Then
 * splashStop is set and checkPermissions either requests permissions or goes straight to
 * onSplashEnd. uiVisible, firstResume and checkedPermissions gate this, so the hand-off is tried
 * only while the activity is resumed and the check runs once.
 */
package com.mellerel.application

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import com.mellerel.superutil.ScreenUtils

class MySplashActivity2 : Activity() {
    private val ACTION_SUPER_SDK_MAIN = "com.super.sdk.MAIN"
    private val REQUEST_CODE_PERMISSIONS = 110
    /**
     * Filled in onCreate before any resume, so the non-null assertion in checkPermissions holds;
     * below Android 6.0 it is an empty list.
     */
    private var needPermissions: ArrayList<String>? = null
    lateinit var imageView: ImageView
    var splashIndex = 0


    private var checkedPermissions = false
    /**
     * Set once the image sequence finishes or is skipped; after that, every later onResume retries
     * the permission step.
     */
    private var splashStop = false
    private var uiVisible = false

    private var firstResume = true
    /**
     * Starts true here, so a resume after splashStop goes straight to onSplashEnd.
     */
    private var permissionsReady = true
    private val splashResIds = ArrayList<Int>()
    private val ungrantedPermissions = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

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
        // Names are probed upward from 0 and the scan stops at the first gap: if super_splash_v_0,
        // _1 and _2 exist but _3 does not, three ids are collected and a lone _4 is ignored.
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
        // The view starts hidden, so only the white background shows until an image is animated.
        imageView.visibility = ImageView.INVISIBLE
        imageView.setBackgroundColor(backgroundColor)
        setContentView(imageView)
    }

    override fun onResume() {
        super.onResume()

        // checkPermissions does nothing while this is false, so calls made while paused are
        // dropped until the next resume.
        uiVisible = true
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

    override fun onBackPressed() {
        // 空实现
    }

    private fun checkPermissions() {
        // A call from the last animation ending in the background returns here; the next onResume
        // sees splashStop and calls again.
        if (!uiVisible) return
        // Only the first call that passes the visibility check does the work; any later call
        // returns here.
        if (checkedPermissions) return
        checkedPermissions = true

        ungrantedPermissions.clear()
        // getNeedPermissions returns an empty list, so nothing is added and the next branch goes
        // to onSplashEnd.
        for (permission in needPermissions!!) {
            if (isPermissionMissing(permission)) {
                ungrantedPermissions.add(permission)
            }
        }
        if (ungrantedPermissions.isEmpty()) { // 所需的权限都授予了
            permissionsReady = true
            this.onSplashEnd()
            return
        }

        // 申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // requestPermissions exists only from API 23, which is why this guard is needed.
            requestPermissions(ungrantedPermissions.toTypedArray(), REQUEST_CODE_PERMISSIONS)
        }
    }

    // 返回 true 表示该权限尚未授予
    private fun isPermissionMissing(permission: String?): Boolean {
        // Below 6.0 the result is false, so every permission counts as granted.
        requireNotNull(permission) { "permission is null" }
        // 6.0 才用动态权限
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
    }

    private fun onSplashEnd() {
        splashStop = true
        val intent = Intent(ACTION_SUPER_SDK_MAIN)
        // 只在本应用内查找目标 Activity
        intent.setPackage(packageName)
        startActivity(intent)
        // Finishing after the start removes the splash from the back stack.
        finish()
    }

    /**
     * Each image fades in over 500 ms, holds, then fades out from 1500 ms to 2000 ms, so three
     * images take about 6 seconds. AnimationSet(false) lets each fade keep its own interpolator.
     * The end listener advances splashIndex and recurses, so the else branch runs once the index
     * reaches the list size.
     */
    fun showSplash() {
        if (splashIndex < splashResIds.size) {
            val resId = splashResIds[splashIndex]
            imageView.setImageResource(resId)
            val showIn = AlphaAnimation(0.0f, 1.0f)
            showIn.interpolator = DecelerateInterpolator()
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
            imageView.visibility = ImageView.INVISIBLE
        } else {
            splashStop = true
            checkPermissions()
        }
    }


    /**
     * Builds and returns an empty list.
     */
    private fun getNeedPermissions(): ArrayList<String> {
        val needPermissions = ArrayList<String>()
        return needPermissions
    }

    private fun findDrawableId(resName: String): Int {
        val resources = resources
        val packageName = packageName
        // getIdentifier returns 0 when no drawable has that name, and the scan in onCreate stops
        // on that value.
        return resources.getIdentifier(resName, "drawable", packageName)
    }

    val backgroundColor: Int
        get() = Color.WHITE
}
