/*
 * Runs the account screen: it applies the saved theme, then lets a user sign in, sign up, verify
 * their email, reset a password, sign out or delete their account through Firebase Authentication,
 * and opens the recipe and community screens for signed-in users. Every auth result ends in
 * updateUI, which switches the visible controls and also writes the user's email, uid, photo URL
 * and display name into the shared "pref" preferences. The other handlers treat an empty
 * "displayname" there as signed out. The sign-in and sign-up dialogs check input locally before
 * calling signIn or createAccount. Account deletion can also ask the server to wipe the user's
 * data, clear local storage and restart the app at the splash screen, and non-premium users get a
 * native ad filled in by initNativeAdView.
 */
package com.welsabex.worldcusinerecipes

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.huawei.hms.ads.AdListener
import com.huawei.hms.ads.AdParam
import com.huawei.hms.ads.nativead.NativeAd
import com.huawei.hms.ads.nativead.NativeAdLoader
import com.huawei.hms.ads.nativead.NativeView
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UserProfileActivity : AppCompatActivity() {
    lateinit var auth: FirebaseAuth
    lateinit var signedincontent: RelativeLayout
    /**
     * Read in onActivityResult; the custom-token sign-in runs only while this holds a non-null
     * value.
     */
    private var customToken: String? = null
    lateinit var profilerel: RelativeLayout
    lateinit var google_icon: ImageView
    lateinit var cloudimg: ImageView

    /**
     * The "pref" store shared with updateUI, signOut and deleteUser; its "displayname" key doubles
     * as the signed-in flag that the three tile listeners check.
     */
    lateinit var prefs: SharedPreferences
    lateinit var uploadrecipe: ImageView
    lateinit var communitybtn: ImageView
    lateinit var recipeimages: ImageView
    lateinit var toolbar: Toolbar
    lateinit var progressBar: ProgressBar
    lateinit var profileback: ImageView
    /**
     * Both are rebuilt each time showSignInDialog or showSignUpDialog runs, and signIn and
     * createAccount dismiss them on success, so those two methods must only be reached from their
     * dialogs or the lateinit access throws.
     */
    private lateinit var dialog1: Dialog
    private lateinit var dialog2: Dialog

    lateinit var title_text: TextView
    lateinit var termsnprivacy: TextView
    lateinit var cloudtxt: TextView
    /**
     * Used only by deleteUser, which drops its tables when the user's data is deleted too.
     */
    lateinit var db: DatabaseHandler
    lateinit var deleteAccount: TextView
    /**
     * Set by the delete dialog just before deleteUser runs: 0 removes only the auth account, 1
     * also deletes the server data, clears preferences and drops the local tables.
     */
    var datadelete: Int = 0
    /**
     * 1 selects the dark theme and 0 the light one; derived in onCreate from theme_selection and
     * the system night mode.
     */
    var themeflag: Int = 0

    lateinit var emailSignin: Button
    lateinit var sign_out_button: Button
    lateinit var verifyEmailButton: Button
    /**
     * Assigned in updateUI when a user is present and blanked by signOut; reading it before any
     * signed-in updateUI throws because it is lateinit.
     */
    lateinit var uid: String
    lateinit var verifyemaillin: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // theme_selection 0 follows the system night mode, 1 forces light and 2 forces dark; any
        // other value leaves themeflag at 0 and so the light theme.
        val themeselection = prefs.getInt("theme_selection", 0)
        val editor = getSharedPreferences("pref", MODE_PRIVATE).edit()

        val premiumuser = prefs.getInt("premiumuser", 0)

        // Each branch also stores the chosen style resource under "theme" with a synchronous
        // commit. Example: selection 0 with the device in night mode stores DarkTheme and sets
        // themeflag to 1.
        when (themeselection) {
            0 -> {
                val currentNightMode: Int =
                    (resources.configuration.uiMode) and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        editor.putInt("theme", R.style.DarkTheme)
                        editor.commit()
                        themeflag = 1
                    }
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        editor.putInt("theme", R.style.AppTheme)
                        editor.commit()
                        themeflag = 0
                    }
                }
            }
            1 -> {
                editor.putInt("theme", R.style.AppTheme)
                editor.commit()
                themeflag = 0
            }
            2 -> {
                editor.putInt("theme", R.style.DarkTheme)
                editor.commit()
                themeflag = 1
            }
        }
        // setTheme has to run before setContentView; applied afterwards, the already inflated
        // views would keep the old theme.
        if (themeflag == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.AppTheme)
        }

        setContentView(R.layout.activity_user_profile)

        toolbar = findViewById(R.id.toolbar)
        progressBar = findViewById(R.id.progressBar)

        // The toolbar becomes the action bar so the home-as-up arrow reaches onOptionsItemSelected
        // as android.R.id.home.
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.title = getString(R.string.account)

        sign_out_button = findViewById(R.id.sign_out_button)
        emailSignin = findViewById(R.id.emailSignin)
        verifyEmailButton = findViewById(R.id.verifyEmailButton)

        uploadrecipe = findViewById(R.id.uploadrecipe)
        communitybtn = findViewById(R.id.communitybtn)
        recipeimages = findViewById(R.id.recipeimages)
        profileback = findViewById(R.id.profileback)
        google_icon = findViewById(R.id.google_icon)
        cloudimg = findViewById(R.id.cloudimg)
        title_text = findViewById(R.id.title_text)
        termsnprivacy = findViewById(R.id.termsnprivacy)
        cloudtxt = findViewById(R.id.cloudtxt)
        deleteAccount = findViewById(R.id.deleteAccount)

        profilerel = findViewById(R.id.profilerel)
        signedincontent = findViewById(R.id.signedincontent)
        verifyemaillin = findViewById(R.id.verifyemaillin)

        db = DatabaseHandler(this@UserProfileActivity)

        //Clickable Terms of services and Privacy policy in this Activity
        termsnprivacy.text = HtmlCompat.fromHtml(
            "Read our <a href='http://www.legal-pages.example/terms.php'>Terms of Service</a>" +
                    " and <a href='http://www.legal-pages.example/privacy.php'>Privacy Policy</a>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Without LinkMovementMethod the anchors render as styled text but tapping them does
        // nothing.
        termsnprivacy.movementMethod = LinkMovementMethod.getInstance()

        // These images load with the application context, so the requests are not tied to this
        // activity's lifecycle; updateUI loads the profile icon with the activity instead.
        Glide.with(applicationContext)
            .load("https://media-host.example/images/chefback.webp")
            .centerCrop()
            .into(profileback)

        Glide.with(applicationContext)
            .load("https://media-host.example/images/icrecipefood.webp")
            .centerCrop()
            .into(uploadrecipe)
        Glide.with(applicationContext)
            .load("https://media-host.example/images/icrecipename.webp")
            .centerCrop()
            .into(recipeimages)
        Glide.with(applicationContext)
            .load("https://media-host.example/images/chefcommunity.webp")
            .centerCrop()
            .into(communitybtn)

        // Each of the three tiles checks the "displayname" preference written by updateUI rather
        // than the auth object; an empty or missing value shows the sign-in toast instead of
        // opening the screen.
        uploadrecipe.setOnClickListener {
            val pref = this@UserProfileActivity.getSharedPreferences("pref", Context.MODE_PRIVATE)
            val displayname = pref.getString("displayname", "")
            if (displayname == "") {
                Toast.makeText(
                    this@UserProfileActivity,
                    getString(R.string.please_sign_in),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val intent1 = Intent(this@UserProfileActivity, MyRecipesGridActivity::class.java)
                startActivity(intent1)
            }
        }
        communitybtn.setOnClickListener {
            val pref = this@UserProfileActivity.getSharedPreferences("pref", Context.MODE_PRIVATE)
            val displayname = pref.getString("displayname", "")
            if (displayname == "") {
                Toast.makeText(
                    this@UserProfileActivity,
                    getString(R.string.please_sign_in),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val intent3 = Intent(this@UserProfileActivity, CommentsActivity::class.java)
                // frompage tells CommentsActivity it was opened as the community feed.
                intent3.putExtra("frompage", "community")
                startActivity(intent3)
            }

        }
        recipeimages.setOnClickListener {
            val pref = this@UserProfileActivity.getSharedPreferences("pref", Context.MODE_PRIVATE)
            val displayname = pref.getString("displayname", "")
            if (displayname == "") {
                Toast.makeText(
                    this@UserProfileActivity,
                    getString(R.string.please_sign_in),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val intent2 = Intent(this@UserProfileActivity, MyRecipeImagesActivity::class.java)
                startActivity(intent2)
            }
        }
        // auth must be assigned here, before onStart reads auth.currentUser.
        auth = Firebase.auth    // Initialize Firebase Auth

        sign_out_button.setOnClickListener {
            signOut()
        }

        emailSignin.setOnClickListener {
            showSignInDialog()
        }

        verifyEmailButton.setOnClickListener {
            sendEmailVerification()
        }

        deleteAccount.setOnClickListener {
            accountDeleteFunction()
        }

        //Huawei Native ads
        val nativeAdLayout = findViewById<FrameLayout>(R.id.ad_frame)
        // The ad container stays hidden unless an ad actually loads, so a failed load leaves no
        // empty space.
        nativeAdLayout.setVisibility(View.GONE)

        // Ads are requested only while premiumuser is 0; any other value skips the loader
        // entirely.
        if (premiumuser == 0) {
            val adLoader: NativeAdLoader = NativeAdLoader.Builder(this, getString(R.string.huawei_native_ad_unit_id))
                .setNativeAdLoadedListener { nativeAd ->
                    // Show the advertisement.
                    nativeAdLayout.setVisibility(View.VISIBLE)
                    val adView = layoutInflater.inflate(R.layout.nativead_detail_h, null) as NativeView
                    initNativeAdView(nativeAd, adView)
                    // Clearing the container first keeps a second loaded ad from stacking next to
                    // the first.
                    nativeAdLayout.removeAllViews()
                    nativeAdLayout.addView(adView)
                }
                .setAdListener(object : AdListener() {
                    override fun onAdFailed(errorCode: Int) {
                        // Called to notify that an error occurs when an ad fails to be loaded.

                    }
                })
                .build()
            adLoader.loadAd(AdParam.Builder().build())
        }

        // Analytics errors are swallowed so that a logging failure cannot stop the screen from
        // opening; the event name is the app name followed by a fixed suffix.
        try {
            val analytics = FirebaseAnalytics.getInstance(this@UserProfileActivity)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "UserProfileActivity")
            analytics.logEvent(getString(R.string.appname) + "_User_Profile_Activity", params)
        } catch (e: Exception) {

        }
    }

    /**
     * Runs each time the screen becomes visible, so a sign-out or account change made elsewhere
     * shows before the user sees the controls.
     */
    override fun onStart() {
        super.onStart()
        val currentUser = auth.currentUser
        updateUI(currentUser)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results carrying RC_SIGN_IN are handled, and only when customToken is set; both
        // outcomes end in updateUI, with null on failure returning the screen to the signed-out
        // layout.
        if (requestCode == RC_SIGN_IN) {
            val customTokenString = customToken
            if (customTokenString != null) {
                auth.signInWithCustomToken(customTokenString)
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCustomToken:success")
                            val user = auth.currentUser
                            updateUI(user)
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCustomToken:failure", task.exception)
                            Toast.makeText(baseContext, "Authentication failed.", Toast.LENGTH_SHORT)
                                .show()
                            updateUI(null)
                        }
                    }
            }
        }
    }
    //update UI after signin or signout. Hide and Show some buttons.
    private fun updateUI(user: FirebaseUser?) {
        // Hidden first because every async auth path either ends here or hides the bar itself.
        progressBar.visibility = View.GONE
        if (user != null) {

            // The stock default image and an empty URL both fall back to the launcher icon; for
            // example, a user without a photo gets the default URL stored below, and from then on
            // this check shows the launcher icon for them.
            if (user.photoUrl != null && user.photoUrl.toString() != "https://api-host.example/images/default.jpg" && user.photoUrl.toString() != "") {
                Glide.with(this@UserProfileActivity).load(user.photoUrl.toString()).circleCrop()
                    .into(google_icon)
            } else {
                Glide.with(this@UserProfileActivity).load(R.mipmap.ic_launcher).circleCrop()
                    .into(google_icon)
            }
            title_text.text = user.displayName
            if (user.isEmailVerified) {
                verifyemaillin.visibility = View.GONE
            } else {
                verifyemaillin.visibility = View.VISIBLE
            }
            uid = user.uid

            //Storing user details in shared preferences.
            val editor = prefs.edit()
            editor.putString("email", user.email)
            editor.putString("uid", user.uid)

            if (user.photoUrl != null && user.photoUrl.toString() != "") {
                editor.putString("photourl", user.photoUrl.toString())
            } else {
                editor.putString("photourl", "https://api-host.example/images/default.jpg")
            }

            editor.putString("displayname", user.displayName)
            editor.commit()

            cloudimg.setImageResource(R.drawable.ic_cloud_done_black_24dp)
            cloudtxt.text = getString(R.string.signin_cloud_saved)
            profilerel.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the sign-in button's space in the layout while
            // signed in.
            emailSignin.visibility = View.INVISIBLE
            sign_out_button.visibility = View.VISIBLE
            deleteAccount.visibility = View.VISIBLE

        } else {

            // When signed out, every profile key is blanked rather than removed, so later reads
            // get an empty string, which the tile listeners treat as signed out; favoriteempty is
            // reset to 0 as well.
            val editor = this@UserProfileActivity.getSharedPreferences("pref", Context.MODE_PRIVATE)
                .edit()
            editor.putString("email", "")
            editor.putString("uid", "")
            editor.putString("photourl", "")
            editor.putString("displayname", "")
            editor.putInt("favoriteempty", 0)
            editor.commit()

            cloudimg.setImageResource(R.drawable.ic_cloud_upload_black_24dp)
            cloudtxt.text = getString(R.string.signin_cloud)
            profilerel.visibility = View.GONE
            emailSignin.visibility = View.VISIBLE
            sign_out_button.visibility = View.GONE
            verifyemaillin.visibility = View.GONE
            deleteAccount.visibility = View.GONE

        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.getItemId()) {

            // Only the toolbar's up arrow is handled; it closes this screen, and the call still
            // falls through to the superclass.
            android.R.id.home->{
                finish()
            }

        }
        return super.onOptionsItemSelected(item)

    }

    private fun signOut() {
        // Auth is signed out first so that updateUI(null) now and the next onStart both see no
        // current user; updateUI(null) blanks the same keys again and also resets favoriteempty.
        auth.signOut()

        val editor = prefs.edit()
        editor.putString("email", "")
        editor.putString("uid", "")
        editor.putString("photourl", "")
        editor.putString("displayname", "")
        editor.commit()

        updateUI(null)
        uid = ""

    }

    //Email authentication of user.
    private fun showSignInDialog() {
        // A fresh dialog replaces dialog1 on every call, so signIn always dismisses the dialog
        // that started it.
        dialog1 = Dialog(this)
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog1.setContentView(R.layout.dialogbox_signin)
        dialog1.show()

        val useremail = dialog1.findViewById<EditText>(R.id.usersigninemail)
        val userpass = dialog1.findViewById<EditText>(R.id.usersigninpass)
        val sign_in_button = dialog1.findViewById<Button>(R.id.sign_in_button)
        val forgotPassword = dialog1.findViewById<TextView>(R.id.forgotPassword)
        val dontHaveAccount = dialog1.findViewById<TextView>(R.id.dontHaveAccount)

        sign_in_button.setOnClickListener {

            val email = useremail.text.toString()
            val password = userpass.text.toString()

            // Checks run in order: both fields filled, the email containing both '@' and '.', then
            // a password of at least 8 characters. Example: "cook@mail" fails the email check
            // because it has no dot, and a 7-character password stops at the wrong-password toast
            // with no network call.
            if (email.isNotEmpty() && password.isNotEmpty()) {

                if (email.contains("@") && email.contains(".")) {
                    if (password.length < 8) {
                        Toast.makeText(
                            this,
                            getString(R.string.wrong_password),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The progress bar shown here is hidden again by signIn's completion
                        // listener on both outcomes.
                        progressBar.visibility = View.VISIBLE
                        signIn(email, password)
                    }
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.enter_valid_email),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.enter_email_password),
                    Toast.LENGTH_SHORT
                ).show()
            }

        }
        // The sign-in dialog is closed before the sign-up dialog opens, so only one auth dialog is
        // on screen.
        dontHaveAccount.setOnClickListener {
            dialog1.dismiss()
            showSignUpDialog()
        }
        // Takes whatever is typed in the sign-in email field and applies the same '@' and '.'
        // check; the dialog closes before the request, and sendPasswordReset hides the progress
        // bar when it completes.
        forgotPassword.setOnClickListener {
            val email = useremail.text.toString()
            if (email.isEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.enter_email),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (email.contains("@") && email.contains(".")) {
                    dialog1.dismiss()
                    progressBar.visibility = View.VISIBLE
                    sendPasswordReset(email)
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.enter_valid_email),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun signIn(email: String, password: String) {
        // The listener is bound to this activity; on success the sign-in dialog closes and
        // updateUI shows the signed-in layout with the new user.
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    progressBar.visibility = View.GONE
                    dialog1.dismiss()
                    updateUI(auth.currentUser)
                } else {
                    progressBar.visibility = View.GONE
                    try {
                        // Rethrowing the task's exception lets the catch clauses pick a message by
                        // exception type: invalid credentials first, then an unknown user, then
                        // anything else.
                        throw task.exception!!
                        // if user enters wrong password
                    } catch (e: FirebaseAuthInvalidCredentialsException) {
                        Toast.makeText(
                            this,
                            getString(R.string.incorrect_password),
                            Toast.LENGTH_SHORT
                        ).show()
                        // if user enters wrong email.
                    } catch (e: FirebaseAuthInvalidUserException) {
                        Toast.makeText(
                            this,
                            getString(R.string.account_not_found),
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                        Toast.makeText(
                            this,
                            getString(R.string.something_went_wrong),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    private fun showSignUpDialog() {
        dialog2 = Dialog(this)
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog2.setContentView(R.layout.dialogbox_signup)
        dialog2.show()

        val username = dialog2.findViewById<EditText>(R.id.username)
        val useremail = dialog2.findViewById<EditText>(R.id.useremail)
        val userpass1 = dialog2.findViewById<EditText>(R.id.userpass1)
        val userpass2 = dialog2.findViewById<EditText>(R.id.userpass2)
        val sign_up_button = dialog2.findViewById<Button>(R.id.sign_up_button)

        sign_up_button.setOnClickListener {

            val name = username.text.toString()
            val email = useremail.text.toString()
            val password = userpass1.text.toString()
            val conpassword = userpass2.text.toString()

            // Sign-up checks run in order: all four fields filled, the email containing '@' and
            // '.', both passwords at least 8 characters, then equality of the two; only when all
            // pass is the account created.
            if (name.isEmpty() || email.isEmpty() || password.isEmpty() || conpassword.isEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.fill_the_fields),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                if (email.contains("@") && email.contains(".")) {

                    if (password.length < 8 || conpassword.length < 8) {
                        Toast.makeText(
                            this,
                            getString(R.string.weak_password),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {

                        if (password == conpassword) {

                            progressBar.visibility = View.VISIBLE
                            createAccount(email, password, name)
                        } else {

                            Toast.makeText(
                                this,
                                getString(R.string.passwords_not_match),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.enter_valid_email),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

        }
    }

    private fun createAccount(email: String, password: String, name: String) {
        // name[0] cannot throw here because showSignUpDialog rejects an empty name; the icon path
        // uses the uppercased first letter, so "maria" selects M.png.
        val photourl =
            "https://api-host.example/images/profileicons/" + name[0].uppercaseChar() + ".png"
        //create user
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    val user = auth.currentUser
                    // The display name and icon are set in a second request after the account
                    // exists; only that request's success closes the dialog.
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(name).setPhotoUri(Uri.parse(photourl)).build()

                    user!!.updateProfile(profileUpdates)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                progressBar.visibility = View.GONE
                                dialog2.dismiss()
                                // sendEmailVerification completes asynchronously, so
                                // updateUI(user) and the welcome toast run first; once the mail is
                                // sent, that method signs the user out and the screen switches to
                                // the signed-out layout until they sign in again.
                                sendEmailVerification()
                                updateUI(user)
                                Toast.makeText(
                                    this,
                                    getString(R.string.welcome) + " " + user.displayName,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                progressBar.visibility = View.GONE
                                Toast.makeText(
                                    this,
                                    getString(R.string.something_went_wrong),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                } else {
                    // If sign in fails, display a message to the user.
                    try {
                        // Same type dispatch as signIn: an already registered email gets its own
                        // message and every other failure a generic one; the screen is then reset
                        // to signed out.
                        throw task.exception!!
                        // if the email is already registered.
                    } catch (e: FirebaseAuthUserCollisionException) {
                        Toast.makeText(
                            this,
                            getString(R.string.already_registered),
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: Exception) {
                        Toast.makeText(
                            this,
                            getString(R.string.something_went_wrong),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    progressBar.visibility = View.GONE
                    updateUI(null)
                }
            }
    }
    //Sending verification mail to user email.
    private fun sendEmailVerification() {

        // Needs a signed-in user: the button that calls this sits in verifyemaillin, which
        // updateUI shows only for a present but unverified user, and createAccount calls it right
        // after creating one.
        progressBar.visibility = View.VISIBLE
        val user = auth.currentUser
        user!!.sendEmailVerification()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    progressBar.visibility = View.GONE
                    verifyemaillin.visibility = View.GONE
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(
                        getString(R.string.verification_mail_to) + " " + user.email + "\n\n" +
                                getString(R.string.click_to_verify)
                    )
                    builder.setPositiveButton(getString(R.string.okay)) { _, _ ->

                    }
                    builder.show()
                    // signOut runs right after the dialog is shown, not when OK is pressed, so the
                    // screen is already signed out behind the message.
                    signOut()
                } else {
                    progressBar.visibility = View.GONE
                    Toast.makeText(
                        this,
                        getString(R.string.something_went_wrong),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }
    //Sending password reset request to email
    fun sendPasswordReset(useremail: String) {
        auth.sendPasswordResetEmail(useremail)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(
                        this,
                        getString(R.string.password_reset_mail_sent),
                        Toast.LENGTH_LONG
                    ).show()
                } else {

                    Toast.makeText(
                        this,
                        getString(R.string.something_went_wrong),
                        Toast.LENGTH_LONG
                    ).show()
                }
                // The progress bar, shown by the forgot-password handler, is hidden after either
                // outcome.
                progressBar.visibility = View.GONE
            }
    }

    //Alertbox to delete the account
    fun accountDeleteFunction() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.sure_to_delete))
        builder.setMessage(getString(R.string.account_deletion_msg))
        // The positive button deletes only the auth account (datadelete 0), the negative one also
        // wipes the user's data (datadelete 1), and the neutral one closes without action. The
        // flag must be set before deleteUser, whose completion listener reads it.
        builder.setPositiveButton(getString(R.string.delete_account)) { _, _ ->

            progressBar.visibility = View.VISIBLE
            datadelete = 0
            deleteUser()
        }
        builder.setNeutralButton(getString(R.string.cancel)) { _, _ ->

        }
        builder.setNegativeButton(getString(R.string.delete_account_data)) { _, _ ->

            progressBar.visibility = View.VISIBLE
            datadelete = 1
            deleteUser()
        }
        builder.show()
    }

    fun deleteUser() {
        val user = auth.currentUser
        // Needs a signed-in user; the delete control is visible only in updateUI's signed-in
        // branch.
        user!!.delete()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    if (datadelete == 1) {
                        // The email is read before editor.clear() below; reversing the order would
                        // send an empty email. It is URL-encoded so characters such as '+' and '@'
                        // survive the query string.
                        val email = prefs.getString("email", "")
                        val urltodelete =
                            "https://api-host.example/" + getString(R.string.hbrecipes2) + "/commoncodes/deletealluserdata.php?email=" +
                                    URLEncoder.encode(email.toString(), "UTF-8")
                        // requestServer returns at once; it shows its result and restarts the app
                        // at the splash screen later, after the preferences and tables below are
                        // cleared.
                        requestServer(urltodelete)

                        val editor =
                            this@UserProfileActivity.getSharedPreferences("pref", MODE_PRIVATE)
                                .edit()
                        editor.clear()
                        editor.commit()
                        db.droptables()
                    }

                } else {
                    try {
                        throw task.exception!!
                        // if user re login is needed
                    } catch (e: FirebaseAuthRecentLoginRequiredException) {
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(getString(R.string.signin_again_msg))
                        builder.setPositiveButton(getString(R.string.sign_in_again)) { _, _ ->
                            signOut()
                        }
                        builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->

                        }
                        builder.show()
                    } catch (e: Exception) {
                        Toast.makeText(
                            this,
                            getString(R.string.something_went_wrong),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
                // Runs for every outcome: after a successful delete auth.currentUser is null, so
                // the screen shows the signed-out layout, while after a failure it still shows the
                // current user.
                progressBar.visibility = View.GONE
                updateUI(auth.currentUser)
            }
    }

    //Requests the given url on the server, then shows the account deleted message (or the error when the
    //request failed) and restarts the app
    fun requestServer(urlarg: String) {
        var url: URL? = null
        try {
            // A malformed address leaves url null, so the background block yields null and the
            // toast below reports failure.
            url = URL(urlarg)
        } catch (e: MalformedURLException) {
        }

        // The download runs on the IO dispatcher and the result is awaited on the main thread,
        // since the toast and startActivity need the UI thread; both coroutines belong to
        // lifecycleScope and are cancelled if the activity is destroyed first.
        val deferredResponse = lifecycleScope.async(Dispatchers.IO) {
            try {
                url?.readBytes()?.toString(Charsets.UTF_8)
            } catch (e: IOException) {
            }
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // A failed request gives Unit or null instead of the answer's text
            val message = if (deferredResponse.await() is String) R.string.account_deleted else R.string.something_went_wrong
            Toast.makeText(
                this@UserProfileActivity,
                getString(message),
                Toast.LENGTH_SHORT
            ).show()
            // finishAffinity closes this task's activities, then the splash screen starts the app
            // again.
            finishAffinity()
            val intent1 = Intent(this@UserProfileActivity, SplashActivity::class.java)
            startActivity(intent1)

        }
    }
    //Fills the Huawei native ad view
    private fun initNativeAdView(nativeAd: NativeAd, nativeView: NativeView) {
        // Register a native view.
        nativeView.titleView = nativeView.findViewById(R.id.ad_title)
        // Populate the title in the native ad.
        (nativeView.titleView as TextView).setText(nativeAd.title)
        nativeView.mediaView = nativeView.findViewById(R.id.ad_media)
        if (nativeAd.mediaContent != null) {
            // Obtain a media content in NativeAd and use it to display videos.
            nativeView.mediaView?.setMediaContent(nativeAd.mediaContent)
        }

        (nativeView.titleView as TextView).setText(nativeAd.title)
        // Display a native advertisement video.
        nativeView.mediaView.setMediaContent(nativeAd.mediaContent)

        //Set the ad identifier view.
        val adFlag = nativeView.findViewById<TextView>(R.id.ad_flag)
        // The ad_flag label is shown for every ad.
        adFlag.visibility = View.VISIBLE
        nativeView.adSourceView = nativeView.findViewById(R.id.ad_source)
        // Register the call-to-action view.
        nativeView.callToActionView = nativeView.findViewById(R.id.ad_call_to_action)
        if (nativeAd.adSource != null) {
            (nativeView.adSourceView as TextView).setText(nativeAd.adSource)
        }
        // INVISIBLE rather than GONE keeps the space of the source and call-to-action slots, so
        // the layout does not shift when an ad lacks them.
        nativeView.adSourceView.visibility =
            if (nativeAd.adSource != null) View.VISIBLE else View.INVISIBLE
        if (nativeAd.callToAction != null) {
            (nativeView.callToActionView as Button).setText(nativeAd.callToAction)
        }
        nativeView.callToActionView.visibility =
            if (nativeAd.callToAction != null) View.VISIBLE else View.INVISIBLE
        // Associating the native ad view with the native ad object.
        nativeView.setNativeAd(nativeAd)
    }

    companion object {
        /**
         * Log tag for the custom-token sign-in messages in onActivityResult.
         */
        private const val TAG = "GoogleActivity"
        /**
         * Compared with requestCode in onActivityResult.
         */
        private const val RC_SIGN_IN = 9001
    }
}
