/*
 * The first sign-in step collects a phone number and a country code, then starts
 * SignInFinishActivity for a result. When that activity returns RESULT_OK, this one also sets
 * RESULT_OK and finishes, which passes the success on to its own caller.
 */
package wash.rocket.xor.rocketwash.ui.login.sign_in

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_sign_in.*
import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.ui.BaseActivity

class SignInActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.sign_in_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        nextButton.setOnClickListener { next() }
    }

    private fun next() {
        // Only digits are kept, so "(900) 123-45" becomes "90012345". A field holding only spaces
        // or dashes becomes empty and is refused below.
        val phone = phoneEditText.text.toString().filter { it.isDigit() }
        if (phone.isEmpty()) {
            showMessage(R.string.sign_in_error_phone)
            return
        }
        // The country code is only trimmed, not checked, so an empty code is passed on as it is.
        val code = countryCodeEditText.text.toString().trim()
        startActivityForResult(SignInFinishActivity.getIntentResult(this, code, phone), REQUEST_CODE_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancel, leaves this screen open for another try.
        if (requestCode == REQUEST_CODE_SIGN_IN && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        private const val REQUEST_CODE_SIGN_IN = 1

        fun getIntent(context: Context) = Intent(context, SignInActivity::class.java)
    }
}
