/*
 * Shows the login landing screen. It logs analytics events, turns the license and privacy phrases
 * in the terms text into links to InformationActivity, and offers sign-in or a demo. Sign-in runs
 * as a result request, and only an OK result for REQUEST_CODE_SIGN_IN opens MainActivity. The demo
 * path starts TryDemoActivity directly, without waiting for a result.
 */
package wash.rocket.xor.rocketwash.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.ui.BaseActivity
import wash.rocket.xor.rocketwash.ui.login.sign_in.SignInActivity
import wash.rocket.xor.rocketwash.ui.login.try_demo.TryDemoActivity
import wash.rocket.xor.rocketwash.ui.main.MainActivity
import wash.rocket.xor.rocketwash.ui.main.menu.information.InformationActivity
import wash.rocket.xor.rocketwash.util.addSpanColor

class WelcomeActivity : BaseActivity() {

    /**
     * Tags the sign-in request so onActivityResult can tell its result apart from others.
     */
    private val REQUEST_CODE_SIGN_IN = 255

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        sendEvent("splash_login")
        sendFacebookEvent("FBSDKAppEventNameActivatedApp")
        initPrivacyLabel()
        initListeners()
    }

    private fun initPrivacyLabel() {
        val color = ContextCompat.getColor(this, R.color.colorAccent)
        val license = getString(R.string.login_label_license)
        val policy = getString(R.string.login_label_privacy)
        // The formatted terms contain the license and policy strings, which are then passed to
        // addSpanColor with the color and the screen each one opens.
        val string = getString(R.string.login_terms, license, policy)
        val spannable = SpannableString(string)
        spannable.addSpanColor(license, color) {
            startActivity(InformationActivity.getIntent(this, InformationActivity.TypeInformation.LICENSE))
        }
        spannable.addSpanColor(policy, color) {
            startActivity(InformationActivity.getIntent(this, InformationActivity.TypeInformation.POLICY))
        }
        findViewById<TextView>(R.id.textViewLoginTerms).text = spannable
        // Without LinkMovementMethod the TextView does not deliver taps to clickable spans.
        findViewById<TextView>(R.id.textViewLoginTerms).movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initListeners() {
        findViewById<AppCompatButton>(R.id.nextButton).setOnClickListener {
            // This logs the same event name as onCreate, so a splash_login event alone does not
            // show that the button was pressed.
            sendEvent("splash_login")
            openSignInScreen()
        }
        findViewById<AppCompatButton>(R.id.tryDemoButton).setOnClickListener {
            sendEvent("splash_continue_anonym")
            tryDemo()
        }
    }

    private fun openSignInScreen() {
        startActivityForResult(SignInActivity.getIntent(this), REQUEST_CODE_SIGN_IN)
    }

    private fun tryDemo() {
        startActivity(TryDemoActivity.getIntent(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled sign-in, or any other request code, leaves the user on this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SIGN_IN) {
            startActivity(MainActivity.getIntent(this))
        }
    }

    companion object {
        /**
         * The flags clear the existing task and start this screen in a new one, so back navigation
         * cannot return to earlier screens.
         */
        fun getIntent(context: Context): Intent = Intent(context, WelcomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
