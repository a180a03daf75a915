/*
 * Lets the user create a demo account after picking a car brand and model and ticking two
 * checkboxes, then opens the main screen. The brand dialog sets `brand` and clears `model`. The
 * model dialog only opens once a brand exists. Every selection or checkbox change re-runs
 * checkFillData, which enables the done button. The done button launches a coroutine that calls
 * the interactor on the IO context and returns to the UI context. Failures go to the shared
 * exception handler.
 */
package wash.rocket.xor.rocketwash.ui.login.try_demo

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar

import javax.inject.Inject

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.rocketsoft.rocketwash.individual.base.R

import wash.rocket.xor.rocketwash.business.interactors.try_demo.TryDemoInteractor
import wash.rocket.xor.rocketwash.di.ComponentProvider
import wash.rocket.xor.rocketwash.extentions.ioContext
import wash.rocket.xor.rocketwash.extentions.uiContext
import wash.rocket.xor.rocketwash.model.Vehicle
import wash.rocket.xor.rocketwash.ui.BaseActivity
import wash.rocket.xor.rocketwash.ui.main.MainActivity
import wash.rocket.xor.rocketwash.ui.main.profile.selectcar.DialoglistCarBrands
import wash.rocket.xor.rocketwash.ui.main.profile.selectcar.DialoglistCarModels
import wash.rocket.xor.rocketwash.util.Constants

class TryDemoActivity : BaseActivity() {

    /**
     * Filled by initInjections through the login subcomponent; createDemoAccount uses it.
     */
    @Inject
    lateinit var interactor: TryDemoInteractor

    companion object {
        private val TAG = TryDemoActivity::class.java.simpleName

        fun getIntent(context: Context) = Intent(context, TryDemoActivity::class.java)
    }

    /**
     * Assigned in onCreate before the listeners are attached, so it is set before the done button
     * can launch the coroutine that reads it.
     */
    private lateinit var coroutineExceptionHandler: CoroutineExceptionHandler
    /**
     * Both stay null until chosen in their dialogs. A new brand resets `model` to null, so a set
     * model always comes from the dialog for the current brand.
     */
    var brand: Vehicle.Brand? = null
    var model: Vehicle.Model? = null

    override fun initInjections() {
        super.initInjections()
        ComponentProvider.Login.loginSubcomponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_try_demo)

        // The exception handler must exist before initListeners wires the done button, because
        // createDemoAccount reads the lateinit field.
        initExceptionHandler()
        initToolbar()
        initListeners()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(R.string.try_demo_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initListeners() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // One shared listener means toggling either checkbox re-checks the whole form, not just
        // that box.
        val listener = CompoundButton.OnCheckedChangeListener { _, _ ->
            checkFillData()
        }

        findViewById<CheckBox>(R.id.useDataCheckBox).setOnCheckedChangeListener(listener)
        findViewById<CheckBox>(R.id.usagePolicyCheckBox).setOnCheckedChangeListener(listener)

        findViewById<AppCompatEditText>(R.id.brandEditText).setOnClickListener {
            showCarBrandDialog()
        }
        findViewById<EditText>(R.id.modelEditText).setOnClickListener {
            showCarModelDialog()
        }
        findViewById<AppCompatButton>(R.id.doneButton).setOnClickListener { createDemoAccount() }
    }

    private fun createDemoAccount() {
        // A dedicated Job lets cancelling the progress dialog cancel this launch alone.
        val job = Job()
        GlobalScope.launch(uiContext + job + coroutineExceptionHandler) {
            showProgressDialog(
                R.string.try_demo_progress_save_title,
                R.string.try_demo_progress_save_message,
                DialogInterface.OnCancelListener { job.cancel() })

            // Only the interactor call moves to the IO context. If it throws, hideProgressDialog
            // and openMainScreen are skipped and the exception handler reports the error instead.
            withContext(ioContext) {
                interactor.createDemoAccount(this@TryDemoActivity)
            }
            hideProgressDialog()
            openMainScreen()
        }
    }


    private fun showCarBrandDialog() {
        val dialog = DialoglistCarBrands.newInstance(Constants.getPreSelectedBrandId())
        dialog.setListener(object : DialoglistCarBrands.Listener {
            override fun onBrandIdSelected(brand: Vehicle.Brand) {
                this@TryDemoActivity.brand = brand
                findViewById<AppCompatEditText>(R.id.brandEditText).setText(brand.name)
                // The old model belonged to the previous brand, so it is dropped along with its
                // text. This keeps the done button disabled until a new model is picked.
                model = null
                findViewById<EditText>(R.id.modelEditText).text.clear()
                checkFillData()
            }
        })
        dialog.show(supportFragmentManager, "1")
    }

    private fun showCarModelDialog() {
        val brand = brand
        // Copying the property into a local val lets the null check smart-cast it for newInstance.
        if (brand == null) {
            showMessage(R.string.need_first_select_car_brand)
            return
        }


        val dialog = DialoglistCarModels.newInstance(brand)
        dialog.setListener(object : DialoglistCarModels.Listener {
            override fun onModelIdSelected(model: Vehicle.Model) {
                this@TryDemoActivity.model = model
                findViewById<EditText>(R.id.modelEditText).setText(model.name)
                checkFillData()
            }
        })
        dialog.show(supportFragmentManager, "2")
    }

    private fun checkFillData() {
        val useDataChecked = findViewById<CheckBox>(R.id.useDataCheckBox).isChecked
        val usagePolicyChecked = findViewById<CheckBox>(R.id.usagePolicyCheckBox).isChecked
        // All four conditions must hold. For example, with both boxes ticked and a brand but no
        // model chosen, okState is false and the button stays disabled.
        val okState = useDataChecked && usagePolicyChecked && brand != null && model != null
        findViewById<AppCompatButton>(R.id.doneButton).isEnabled = okState
    }

    internal fun openMainScreen() {
        startActivity(MainActivity.getIntent(this))
    }

    private fun initExceptionHandler() {
        // Runs on failures from the createDemoAccount coroutine. It shows the exception message
        // and closes the progress dialog that the coroutine would otherwise have hidden.
        coroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            showMessage(exception.message)
            hideProgressDialog()
        }
    }
}
