/*
 * Shows a privacy-consent dialog whose style, layout and view ids are looked up by name through
 * MResource with the stored context. onCreate inflates the layout and applies the stored
 * cancelable flag. It also turns two bracketed titles in a fixed sentence into blue,
 * underline-free links that open a browser chooser for a URL carrying gameId. The agree and
 * disagree buttons dismiss the dialog and report true or false to the DialogListener. Both links
 * and buttons read gameId and mListener at tap time, so these only need to be set before the user
 * taps.
 */
package com.mellerel.application

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.mellerel.superutil.MResource

class PrivacyDialog1 : Dialog {

    /**
     * Defaults to false, so the constructors without the flag build a dialog that the back key
     * cannot cancel.
     */
    private var cancelable: Boolean = false

    var mContext: Context? = null

    var mListener: DialogListener? = null

    private var gameId: String? = null

    /**
     * The context is force-unwrapped, so a null context throws here; the theme is the style
     * resource named super_dialog.
     */
    constructor(context: Context?) : super(context!!, MResource.getIdByName(context, "style", "super_dialog")) {
        this.mContext = context
    }

    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        this.mContext = context
    }

    constructor(context: Context?, themeResId: Int, cancelable: Boolean) : super(context!!, themeResId) {
        this.mContext = context
        this.cancelable = cancelable
    }

    constructor(context: Context?, cancelable: Boolean) : super(context!!, MResource.getIdByName(context, "style", "super_dialog")) {
        this.mContext = context
        this.cancelable = cancelable
    }

    fun setListener(listener: DialogListener?) {
        this.mListener = listener
    }

    fun setGameId(gameID: String?) {
        this.gameId = gameID
    }

    /**
     * An activity starts only when some app can handle the ACTION_VIEW intent; otherwise the tap
     * does nothing. The chooser lets the user pick which app opens the URL.
     */
    fun openBrowser(context: Context?, url: String?) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(url)
        if (intent.resolveActivity(context!!.packageManager) != null) {
            intent.resolveActivity(context.packageManager)
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(MResource.getIdByName(mContext, "layout", "super_dialog_privacy"))
        setCancelable(cancelable)
        val privacy_desc3 = findViewById<View>(MResource.getIdByName(mContext, "id", "privacy_desc3")) as TextView
        val privacy_desc2 = findViewById<View>(MResource.getIdByName(mContext, "id", "privacy_desc2")) as TextView
        val privacy_disagree = findViewById<View>(MResource.getIdByName(mContext, "id", "privacy_disagree")) as TextView
        val privacy_agreement = findViewById<View>(MResource.getIdByName(mContext, "id", "privacy_agreement")) as TextView
        val spannableString = SpannableString("其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。")
        // Spans use end-exclusive ranges found with indexOf. The first title covers indices 28 to
        // 36, from its opening bracket up to the character joining the titles. The second covers
        // 37 to 45, stopping before the final full stop.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#00a0e9")), "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。".indexOf("《用户服务协议》"), "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。".indexOf("及"), 0)
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#00a0e9")), "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。".indexOf("《用户隐私政策》"), "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。".indexOf("。"), 0)
        val span : ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                openBrowser(mContext, "http://www.game-portal.example/gamePrivacy/index.html?gameId=$gameId&type=user")
            }

            override fun updateDrawState(ds: TextPaint) {
                // Drops the default link underline, so the links stand out only by their blue
                // color.
                ds.isUnderlineText = false
            }
        }
        val span2 : ClickableSpan  = object : ClickableSpan() {
            override fun onClick(view: View) {
                openBrowser(mContext, "http://www.game-portal.example/gamePrivacy/index.html?gameId=$gameId&type=privacy")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }
        // The clickable spans cover the same ranges as the color spans; flag 34 is
        // Spanned.SPAN_EXCLUSIVE_INCLUSIVE.
        spannableString.setSpan(span, "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。".indexOf("《用户服务协议》"), "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。".indexOf("及"), 34)
        spannableString.setSpan(span2, "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。".indexOf("《用户隐私政策》"), "其他有关本产品用户个人信息保护和隐私政策的详细内容，可见《用户服务协议》及《用户隐私政策》。".indexOf("。"), 34)
        // LinkMovementMethod is what routes taps on the ClickableSpans to onClick; a highlight
        // color of 0 hides the press highlight.
        privacy_desc2.movementMethod = LinkMovementMethod.getInstance()
        privacy_desc2.highlightColor = 0
        privacy_desc2.text = spannableString

        // With no listener set, taps on this button neither dismiss the dialog nor report; when
        // set, the dialog is dismissed before the callback runs.
        privacy_agreement.setOnClickListener {
            if (mListener != null) {
                dismiss()
                mListener!!.isAgreement(true)
            }
        }

        privacy_disagree.setOnClickListener {


            if (mListener != null) {
                dismiss()
                mListener!!.isAgreement(false)
            }
        }

    }


    /**
     * The value is stored so that onCreate keeps it on first show.
     */
    fun canBackGone() {
        this.cancelable = true
        setCancelable(true)
    }

    fun canotBackGone() {
        this.cancelable = false
        setCancelable(false)
    }

    override fun show() {
        // Showing is skipped when the dialog is already visible or the context's activity is
        // finishing; mContext is cast to Activity for that check.
        if (!this.isShowing && mContext != null && !(mContext as Activity).isFinishing) {
            super.show()
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun cancel() {
        super.cancel()
    }
}
