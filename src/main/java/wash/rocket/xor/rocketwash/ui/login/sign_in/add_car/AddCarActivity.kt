/*
 * Collects a car brand, a model and plate text from the user and saves them through
 * AddCarInteractor, then finishes with RESULT_OK. Brand and model come from dialogs whose
 * listeners fill two nullable fields, and picking a new brand clears the model so the pair stays
 * consistent. Saving runs in a coroutine that shows a progress dialog, calls the interactor on the
 * IO context, sends an analytics event and exits. Failures go to an exception handler that must be
 * built in onCreate before any save starts. An intent flag can hide the up arrow and make back
 * presses do nothing.
 */
package wash.rocket.xor.rocketwash.ui.login.sign_in.add_car

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_add_car.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.rocketsoft.rocketwash.individual.base.R

import wash.rocket.xor.rocketwash.business.interactors.add_car.AddCarInteractor
import wash.rocket.xor.rocketwash.di.ComponentProvider
import wash.rocket.xor.rocketwash.extentions.ioContext
import wash.rocket.xor.rocketwash.extentions.uiContext
import wash.rocket.xor.rocketwash.model.Vehicle
import wash.rocket.xor.rocketwash.ui.BaseActivity
import wash.rocket.xor.rocketwash.ui.main.profile.selectcar.DialoglistCarBrands
import wash.rocket.xor.rocketwash.ui.main.profile.selectcar.DialoglistCarModels
import wash.rocket.xor.rocketwash.util.Constants

class AddCarActivity : BaseActivity() {

    companion object {
        val TAG = AddCarActivity::class.java.simpleName
        val EXTRA_BLOCK_BACK_NAVIGATION = "${TAG}_BLOCK_BACK_NAVIGATION"
        /**
         * The flag defaults to false, so callers that omit it keep normal back navigation.
         */
        fun getIntent(context: Context, disableBackPressed: Boolean = false) = Intent(context, AddCarActivity::class.java)
                .putExtra(EXTRA_BLOCK_BACK_NAVIGATION, disableBackPressed)
    }

    /**
     * Set from the intent in onCreate; when true, the up arrow is hidden and onBackPressed ignores
     * the press.
     */
    private var disabledBackButton = false

    @Inject
    lateinit var addCarInteractor: AddCarInteractor

    private var brand: Vehicle.Brand? = null

    /**
     * Only meaningful together with brand; the brand listener resets it to null.
     */
    private var model: Vehicle.Model? = null

    override fun initInjections() {
        super.initInjections()
        ComponentProvider.AddCar
                .getAddCarComponent()
                .inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_car)

        // Read before initToolbar, which uses it to decide whether the up arrow is shown.
        disabledBackButton = intent.getBooleanExtra(EXTRA_BLOCK_BACK_NAVIGATION, false)

        // The lateinit handler is used by saveCar, so it must exist before any click listener can
        // fire.
        initExceptionHandler()
        initToolbar()
        initListeners()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.add_car_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(disabledBackButton.not())
    }

    private fun initListeners() {
        // Routes through onBackPressed so the navigation block also covers the toolbar.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        brandEditText.setOnClickListener { showCarBrandsDialog() }
        modelEditText.setOnClickListener { showCarModelDialog() }
        doneButton.setOnClickListener { saveCar() }
    }

    private fun saveCar() {
        if (brand == null) {
            showMessage(R.string.error_car_brand_null)
        } else if (model == null) {
            showMessage(R.string.error_car_model_null)
        } else {
            // A separate Job lets the progress dialog's cancel listener stop just this save; once
            // cancelled, the event and exit steps after the IO call do not run.
            val job = Job()
            GlobalScope.launch(uiContext + job + coroutineExceptionHandler) {
                showProgressDialog(
                        R.string.add_car_progress_title,
                        R.string.add_car_progress_message,
                        DialogInterface.OnCancelListener { job.cancel() })

                val carTag = carNumberEditText.text.toString()

                // Runs the interactor off the UI thread; if it throws, the handler reports the
                // error and the activity stays open for another attempt.
                withContext(ioContext) {
                    addCarInteractor.addCar(brand!!.id, model!!.id, carTag)
                }

                // Reached only when addCar returns normally, so the event records successful
                // saves.
                sendEvent("registration_form_submit", mapOf(
                        "name" to "",
                        "car_make" to brand!!.name,
                        "car_model" to model!!.name,
                        "car_gat" to carTag))

                hideProgressDialog()
                exitWithResultOk()
            }
        }
    }

    private fun showCarBrandsDialog() {
        DialoglistCarBrands.newInstance(Constants.getPreSelectedBrandId())
                .apply {
                    setListener(object : DialoglistCarBrands.Listener {
                        override fun onBrandIdSelected(brand: Vehicle.Brand) {
                            this@AddCarActivity.brand = brand
                            this@AddCarActivity.brandEditText.setText(brand.name)
                            // Clearing the model forces a new choice, since the model dialog is
                            // built from the selected brand.
                            this@AddCarActivity.model = null
                            this@AddCarActivity.modelEditText.text.clear()
                        }
                    })
                }
                .show(supportFragmentManager, "")
    }

    private fun showCarModelDialog() {
        // A brand must be chosen first because the model list is created from it.
        if (brand == null) {
            showMessage(R.string.need_first_select_car_brand)
        } else {
            DialoglistCarModels.newInstance(brand!!)
                    .apply {
                        setListener(object : DialoglistCarModels.Listener {
                            override fun onModelIdSelected(model: Vehicle.Model) {
                                this@AddCarActivity.model = model
                                this@AddCarActivity.modelEditText.setText(model.name)
                            }
                        })
                    }
                    .show(supportFragmentManager, "")
        }
    }

    // Finishes through the base implementation, bypassing the back navigation block
    internal fun exitWithResultOk() {
        // The result is set before finishing so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onBackPressed() {
        if (disabledBackButton.not()) {
            super.onBackPressed()
        }
    }

    private lateinit var coroutineExceptionHandler: CoroutineExceptionHandler

    private fun initExceptionHandler() {
        coroutineExceptionHandler = CoroutineExceptionHandler { _, ex ->
            ex.printStackTrace()
            // The exception message may be null; the progress dialog is hidden either way.
            showMessage(ex.message)
            hideProgressDialog()
        }
    }
}
