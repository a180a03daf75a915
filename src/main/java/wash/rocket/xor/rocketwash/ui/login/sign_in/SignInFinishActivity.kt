/*
 * Runs the last step of phone sign-in: it reads the country code and phone from the launching
 * intent, lets the user request a PIN code and submit it, then finishes with RESULT_OK or first
 * opens the add-car screen. Each request runs as a GlobalScope coroutine on the UI context,
 * switching to a network or io context for the interactor call. Each request shows a progress
 * dialog whose cancel also cancels that request's job. The PIN request button is shown or hidden
 * according to the interactor's per-number timer and its callbacks.
 */
package wash.rocket.xor.rocketwash.ui.login.sign_in

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View

import javax.inject.Inject

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_sign_in_finish.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.rocketsoft.rocketwash.individual.base.R
import me.rocketwash.client.data.exceptions.PinCodeException

import wash.rocket.xor.rocketwash.business.interactors.login.LoginInteractor
import wash.rocket.xor.rocketwash.di.ComponentProvider
import wash.rocket.xor.rocketwash.extentions.ioContext
import wash.rocket.xor.rocketwash.extentions.netContext
import wash.rocket.xor.rocketwash.extentions.uiContext
import wash.rocket.xor.rocketwash.ui.BaseActivity
import wash.rocket.xor.rocketwash.ui.login.sign_in.add_car.AddCarActivity

class SignInFinishActivity : BaseActivity() {

    /**
     * Set in initExceptionHandler and used only by getPinCodeAsync; reading it before onCreate has
     * set it throws UninitializedPropertyAccessException.
     */
    private lateinit var coroutineExceptionHandler: CoroutineExceptionHandler

    lateinit var countryCode: String
    lateinit var phone: String

    @Inject
    lateinit var loginInteractor: LoginInteractor

    override fun initInjections() {
        super.initInjections()
        ComponentProvider.Login.loginSubcomponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in_finish)
        // Both extras come from getIntentResult; the `!!` throws NullPointerException if the
        // activity is started without them.
        countryCode = intent.getStringExtra(KEY_COUNTRY_CODE)!!
        phone = intent.getStringExtra(KEY_PHONE)!!
        initToolbar()
        // The handler must exist before initListeners wires the button that uses it.
        initExceptionHandler()
        initListeners()
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the add-car screen closes this screen; a cancelled add-car flow
        // leaves the user here.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_ADD_CAR -> exitWithResultOk()
            }
        }
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(R.string.sign_in_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        infoTextView.text = getString(R.string.sign_in_finish_label_info, phone)
        // Timer state is keyed by country code and phone, so reopening this screen for the same
        // number while the timer runs keeps the request button hidden.
        if (loginInteractor.isTimerOfPinCodeRunning(countryCode, phone)) lockPinCodeButton()
        else unlockPinCodeButton()
    }

    private fun initListeners() {
        toolbar.setNavigationOnClickListener { onBackPressed() }
        activateButton.setOnClickListener { login(pinCodeView.getCode()) }
        getPinCodeButton.setOnClickListener { getPinCodeAsync() }
        // The first callback rewrites the countdown text with each time value; the second shows
        // the request button again when the timer ends.
        loginInteractor.setTimerListeners(
                { time -> timeToPinCodeTextView.text = getString(R.string.sign_in_finish_time_to_pin_code, time) },
                { unlockPinCodeButton() }
        )
    }

    private fun getPinCodeAsync() {
        // A separate Job per request lets the dialog's cancel listener stop only this request.
        val job = Job()
        GlobalScope.launch(uiContext + job + coroutineExceptionHandler) {
            showProgressDialog(
                    R.string.sign_in_finish_pin_code_progress_title,
                    R.string.sign_in_finish_pin_code_progress_message,
                    DialogInterface.OnCancelListener { job.cancel() }
            )
            // If requestPinCode throws, the remaining lines are skipped and
            // coroutineExceptionHandler hides the dialog and shows the exception message.
            withContext(netContext) {
                loginInteractor.requestPinCode(countryCode, phone)
            }
            hideProgressDialog()
            showMessage(R.string.sign_in_finish_pin_code_sent)
            // The button stays hidden and the countdown visible until the timer's end callback
            // calls unlockPinCodeButton.
            lockPinCodeButton()
        }
    }

    private fun login(pinCode: String) {
        val job = Job()
        // Login uses its own handler: a PinCodeException shows its localized message, and any
        // other failure shows a generic PIN error; either way it logs pin_fail and hides the
        // dialog.
        GlobalScope.launch(uiContext + job + object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                exception.printStackTrace()
                when (exception) {
                    is PinCodeException -> showToastError(exception.localizedMessage)
                    else -> showToastError(R.string.sign_in_finish_error_pin_code)
                }
                sendEvent("pin_fail")
                hideProgressDialog()
            }
        }) {
            showProgressDialog(
                    R.string.sign_in_finish_progress_title,
                    R.string.sign_in_finish_progress_message,
                    DialogInterface.OnCancelListener { job.cancel() }
            )
            val user = withContext(ioContext) {
                loginInteractor.login(
                        countryCode,
                        phone,
                        pinCode
                )
            }
            hideProgressDialog()
            sendEvent("pin_success")
            sendFacebookEvent("FBSDKAppEventNameCompletedRegistration")
            // A user who already has cars finishes at once; otherwise AddCarActivity opens for a
            // result, and onActivityResult finishes this screen when it returns OK.
            if (user.hasCars()) exitWithResultOk()
            else openAddCarScreen()
        }
    }


    /**
     * Lock and unlock always set the button and the countdown text to opposite visibilities.
     */
    private fun lockPinCodeButton() {
        getPinCodeButton.visibility = View.GONE
        timeToPinCodeTextView.visibility = View.VISIBLE
    }

    private fun unlockPinCodeButton() {
        getPinCodeButton.visibility = View.VISIBLE
        timeToPinCodeTextView.visibility = View.GONE
    }

    private fun openAddCarScreen() {
        startActivityForResult(
                AddCarActivity.getIntent(this, true),
                REQUEST_CODE_ADD_CAR
        )
    }

    private fun exitWithResultOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun initExceptionHandler() {
        coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                exception.printStackTrace()
                showMessage(exception.message)
                hideProgressDialog()
            }
        }
    }

    companion object {

        /**
         * Matched in onActivityResult to recognise the add-car screen's result.
         */
        private const val REQUEST_CODE_ADD_CAR = 12

        private val TAG = SignInFinishActivity::class.java.simpleName
        /**
         * Extra keys are prefixed with the class's simple name.
         */
        private val KEY_COUNTRY_CODE = TAG + "-KEY_COUNTRY_CODE"
        private val KEY_PHONE = TAG + "-KEY_PHONE"

        /**
         * Builds the launch intent carrying both extras that onCreate requires.
         */
        fun getIntentResult(context: Context,
                            countryCode: String,
                            phone: String): Intent {
            return Intent(context, SignInFinishActivity::class.java)
                    .putExtra(KEY_COUNTRY_CODE, countryCode)
                    .putExtra(KEY_PHONE, phone)
        }
    }

}
