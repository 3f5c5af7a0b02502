/*
 * Builds the settings screen. It reads the private "pref" preferences to settle on a light or dark
 * theme before the layout is inflated, then wires up rows for language, theme, account, terms and
 * social links. The stored "theme_selection" value (0 follows the system night mode, 1 light, 2
 * dark) is turned into a style id and saved under "theme". Picking a theme in themeDialogbox
 * commits a new selection, and themeApplied then rebuilds the task from HomeActivity so every
 * screen picks it up. Non-premium users get a native ad, loaded asynchronously into a frame that
 * stays hidden until the ad arrives, and each visit logs an analytics event.
 */
package com.welsabex.worldcusinerecipes

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.nativead.NativeAd
import com.huawei.hms.ads.nativead.NativeAd.NativeAdLoadedListener
import com.huawei.hms.ads.nativead.NativeAdLoader
import com.huawei.hms.ads.nativead.NativeView

class SettingsActivity : AppCompatActivity() {
    lateinit var db: DatabaseHandler
    lateinit var toolbar: Toolbar
    lateinit var themelin: LinearLayout
    lateinit var themestatus: TextView
    lateinit var languages: TextView
    lateinit var accountLinearlayout: LinearLayout
    lateinit var profileimg: ImageView
    lateinit var signinTextview: TextView
    lateinit var terms: TextView
    lateinit var yt: ImageView
    lateinit var fb: ImageView
    lateinit var insta:ImageView
    lateinit var progressBar: ProgressBar
    /**
     * Holds 1 for dark and 0 for light, and is read right after the theme switch to choose
     * setTheme. A theme_selection outside 0..2 matches no branch, so the default of 0 keeps the
     * light theme.
     */
    var themeflag = 0
    lateinit var lang: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All keys used on this screen ("theme_selection", "premiumuser", "displayname",
        // "photourl", "termsaccept") live in this one private "pref" file, which the dialogs below
        // also write to.
        val sharedpreferences = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val theme_selection = sharedpreferences.getInt("theme_selection", 0)
        val premiumuser = sharedpreferences.getInt("premiumuser", 0)
        val username = sharedpreferences.getString("displayname", "")
        val photourl = sharedpreferences.getString("photourl", "")
        lang = sharedpreferences.getString("lang", "").toString()
        sharedpreferences.getInt("notification", 0)

        val editor: SharedPreferences.Editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        // Setting Theme
        when (theme_selection) {
            // Selection 0 defers to the device: only the night-mode bits of uiMode are compared,
            // and an undefined mode counts as light. For example, a phone in dark mode yields
            // UI_MODE_NIGHT_YES, so "theme" becomes DarkTheme and themeflag becomes 1.
            0-> when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_NO -> {
                    // commit writes synchronously, so the resolved style id is already on disk
                    // when this activity or a later one reads "theme".
                    editor.putInt("theme", R.style.AppTheme)
                    editor.commit()
                    themeflag=0
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    editor.putInt("theme", R.style.DarkTheme)
                    editor.commit()
                    themeflag=1
                }
            }
            1-> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag=0
            }
            2-> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag=1
            }
        }
        // setTheme has to come before setContentView; views inflated first would take their
        // attributes from the manifest theme and ignore the saved choice.
        if(themeflag==1){
            setTheme(R.style.DarkTheme)
        }else{
            setTheme(R.style.AppTheme)
        }
        setContentView(R.layout.activity_settings)

        db = DatabaseHandler(this)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // The up arrow this enables arrives as android.R.id.home in onOptionsItemSelected, which
        // closes the screen.
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.title = getString(R.string.settings)


        themelin = findViewById(R.id.themelin)
        themestatus = findViewById(R.id.themestatus)
        languages = findViewById(R.id.languages)
        accountLinearlayout = findViewById(R.id.accountLinearlayout)
        profileimg = findViewById(R.id.profileimg)
        signinTextview = findViewById(R.id.signinTextview)
        terms = findViewById(R.id.terms)
        yt = findViewById(R.id.yt)
        fb=findViewById(R.id.fb)
        insta=findViewById(R.id.insta)
        progressBar=findViewById<ProgressBar>(R.id.progressBar)
        // The label shows the stored selection rather than the resolved theme, so a phone in dark
        // mode still reads "system default" when selection 0 is saved.
        when(theme_selection){
            0-> themestatus.text=getString(R.string.system_default)
            1->themestatus.text=getString(R.string.light)
            2->themestatus.text=getString(R.string.dark)
        }

        // Select Language
        languages.setOnClickListener {
            val intent = Intent(this, LanguageActivity::class.java)
            // The string "yes" is passed under "enableBackpress"; what it changes is decided
            // inside LanguageActivity.
            intent.putExtra("enableBackpress", "yes")
            startActivity(intent)
        }

        // Theme Selection
        themelin.setOnClickListener {
            themeDialogbox()
        }

        // Check Signed in and Show User Avatar and Name
        if (username != "") {
            profileimg.visibility = View.VISIBLE
            signinTextview.setText(username)
            // A non-empty display name counts as signed in. An empty photo URL and the
            // default-image URL both fall back to the launcher icon, while any other URL is
            // fetched by Glide. Either image is circle-cropped into the same ImageView.
            if (photourl != "https://images.example/images/default.jpg" && photourl != "") {
                Glide.with(this).load(photourl).circleCrop().into(profileimg)
            }
            else{
                Glide.with(this).load(R.mipmap.ic_launcher).circleCrop().into(profileimg)
            }
        } else {
            // When signed out only the avatar is hidden; signinTextview keeps whatever text the
            // layout gives it.
            profileimg.visibility = View.GONE
        }

        // Open user profile
        accountLinearlayout.setOnClickListener {
            startActivity(Intent(this,UserProfileActivity::class.java))
        }

        // Show Terms & Condition
        val underlinedText = getString(R.string.privacy)+" & "+ getString(R.string.terms)
        terms.text=underlinedText
        terms.setOnClickListener {
            termsDialogbox()
        }

        // Youtube Intent
        yt.setOnClickListener {
            // Limiting the intent to the app's package makes startActivity throw when that app is
            // missing. The catch then reopens the same URL with no package, so any browser can
            // take it.
            try {
                val intent = Intent(Intent.ACTION_VIEW,Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"))
                intent.setPackage("com.google.android.youtube")
                startActivity(intent)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")))
            }
        }

        fb.setOnClickListener{
            val intent = getOpenFacebookIntent(this)
            // resolveActivity returns null when no installed app handles the intent, so the tap
            // then does nothing instead of throwing ActivityNotFoundException.
            if (intent?.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }

        insta.setOnClickListener {
            val intent = getOpenInstaIntent(this)
            if (intent?.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }

        // Ads
        val nativeHolder = findViewById<FrameLayout>(R.id.ad_frame)
        // The frame starts hidden so no blank space appears. Since onAdFailed does nothing, a
        // failed load leaves it hidden.
        nativeHolder.setVisibility(View.GONE)
        // Only premiumuser 0 loads ads; any other stored value skips the loader entirely.
        if(premiumuser==0) {
            val builder: NativeAdLoader.Builder = NativeAdLoader.Builder(this, getString(R.string.huawei_native_ad_unit_id))
            // Runs when an ad is delivered: the frame is made visible and a NativeView layout is
            // inflated and filled. The frame is cleared before the view is added, so a repeated
            // callback replaces the ad rather than stacking a second one.
            val nativeAdLoadedListener: NativeAdLoadedListener = NativeAdLoadedListener { nativeAd ->
                nativeHolder.setVisibility(View.VISIBLE)
                val adView: NativeView = layoutInflater.inflate(R.layout.nativead_detail_h, null) as NativeView
                initNativeAdView(nativeAd, adView)
                nativeHolder.removeAllViews()
                nativeHolder.addView(adView)
            }
            builder.setNativeAdLoadedListener(nativeAdLoadedListener).setAdListener(object : AdListener() {
                override fun onAdFailed(errorCode: Int) {
                }
            })
            val adLoader = builder.build()
            adLoader.loadAd(AdParam.Builder().build())
        }
        // Firebase Analytics
        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "SettingsActivity")
            firebaseAnalytics.logEvent(getString(R.string.appname)+"_Settings_Activity", params)
        } catch (e: Exception) {
        }
    }

    // Show Terms & Condition Dialog Box
    fun termsDialogbox() {
        // The transparent window background lets the layout draw its own shape. The title feature
        // is removed before setContentView, because window features must be requested before
        // content is set.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window: Window? = dialog.getWindow()
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialogbox_policy_and_terms)
        dialog.show()
        // The lookups run after show(), and every id must exist in dialogbox_policy_and_terms, or
        // the listener calls below hit a null view.
        val messageTextview=dialog.findViewById<TextView>(R.id.messageTextview)
        val privacytext=dialog.findViewById<TextView>(R.id.privacylinkTextview)
        val termstext=dialog.findViewById<TextView>(R.id.termslinkTextview)
        val disagree=dialog.findViewById<TextView>(R.id.disagreeTextview)
        val agree=dialog.findViewById<TextView>(R.id.agreeTextview)

        // LinkMovementMethod makes the anchors in the HTML consent text tappable; without it the
        // parsed links would render but ignore taps.
        messageTextview.movementMethod = LinkMovementMethod.getInstance()
        messageTextview.text = HtmlCompat.fromHtml(getString(R.string.consent_dialog), HtmlCompat.FROM_HTML_MODE_LEGACY)
        termstext.setOnClickListener {
            try{
                // If no app can open the link, the exception is swallowed and the tap does
                // nothing.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://recipes-site.example/terms.php"))
                startActivity(intent)
            }catch (e:Exception){
            }
        }
        privacytext.setOnClickListener {
            try{
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://recipes-site.example/privacy.php"))
                startActivity(intent)
            }catch (e:Exception){
            }
        }
        agree.setOnClickListener {
            val editor: SharedPreferences.Editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            // Accepting stores 1 and declining stores 2 under "termsaccept"; both commit
            // synchronously and then close the dialog.
            editor.putInt("termsaccept", 1)
            editor.commit()
            dialog.dismiss()
        }
        disagree.setOnClickListener {
            val editor: SharedPreferences.Editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            editor.putInt("termsaccept", 2)
            editor.commit()
            dialog.dismiss()
        }
    }

    // Theme Selection Dialog Box
    fun themeDialogbox() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialogbox_theme)
        dialog.show()
        // One editor is shared by all three options. Each tap commits before themeApplied restarts
        // the app, so the next onCreate already reads the new value. For example, tapping theme2
        // stores 2, which the restarted screens map to DarkTheme.
        val editor: SharedPreferences.Editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        val theme0 = dialog.findViewById<TextView>(R.id.theme0)
        val theme1 = dialog.findViewById<TextView>(R.id.theme1)
        val theme2 = dialog.findViewById<TextView>(R.id.theme2)
        theme0.setOnClickListener {
            editor.putInt("theme_selection", 0)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }
        theme1.setOnClickListener {
            editor.putInt("theme_selection", 1)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }
        theme2.setOnClickListener {
            editor.putInt("theme_selection", 2)
            editor.commit()
            dialog.dismiss()
            themeApplied()
        }
    }

    // Theme Applied
    fun themeApplied() {
        Toast.makeText(this, getString(R.string.theme_applied), Toast.LENGTH_SHORT).show()
        // finishAffinity closes this activity and every activity under it in the task. Starting
        // HomeActivity fresh then makes each screen run setTheme again, rather than old instances
        // keeping their previous style.
        finishAffinity()
        startActivity(Intent(this, HomeActivity::class.java))
    }

    fun getOpenFacebookIntent(context: Context): Intent? {
        return try {
            // getPackageInfo throws when the app is not installed, which sends control to the
            // catch. Each branch builds an Intent, so the result is never null despite the
            // nullable return type.
            context.packageManager
                    .getPackageInfo("com.facebook.katana", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"))
        } catch (e: Exception) {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"))
        }
    }

    fun getOpenInstaIntent(context: Context): Intent? {
        return try {
            // Same check for the Instagram app. Both branches return a web link; only the
            // installed-app branch uses the "_u" path.
            context.packageManager
                    .getPackageInfo("com.instagram.android", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/examplepage"))
        } catch (e: Exception) {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplepage"))
        }
    }

    /**
     * Returns false instead of throwing when no activity can handle aIntent, and true once
     * startActivity returns.
     */
    private fun MyStartActivity(aIntent: Intent): Boolean {
        try {
            startActivity(aIntent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /**
     * nativeAd!! throws if the loader hands over null. The title and media views are looked up and
     * registered on the NativeView before being filled.
     */
    private fun initNativeAdView(nativeAd: NativeAd?, adView: NativeView) {
        adView.titleView = adView.findViewById(R.id.ad_title)
        (adView.titleView as TextView).text = nativeAd!!.title
        adView.mediaView = adView.findViewById(R.id.ad_media)
        nativeAd.mediaContent?.let { adView.mediaView?.setMediaContent(it) }
        (adView.titleView as TextView).text = nativeAd.title
        adView.mediaView.setMediaContent(nativeAd.mediaContent)
        val tvFlag = adView.findViewById<TextView>(R.id.ad_flag)
        tvFlag.visibility = View.VISIBLE
        adView.adSourceView = adView.findViewById(R.id.ad_source)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        if (nativeAd.adSource != null) {
            (adView.adSourceView as TextView).text = nativeAd.adSource
        }
        // A missing source or call-to-action is set INVISIBLE rather than GONE, so the layout
        // keeps its space and the other views do not shift.
        adView.adSourceView.visibility = if (nativeAd.adSource != null) View.VISIBLE else View.INVISIBLE
        if (nativeAd.callToAction != null) {
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }
        adView.callToActionView.visibility = if (nativeAd.callToAction != null) View.VISIBLE else View.INVISIBLE
        // The ad is attached to the view last, after every sub-view has been assigned to adView,
        // so they are all registered when setNativeAd runs.
        adView.setNativeAd(nativeAd)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply finishes this screen; super still runs for every item.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
