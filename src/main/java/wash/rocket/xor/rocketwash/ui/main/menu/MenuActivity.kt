/*
 * Menu screen whose buttons lead to order history, changing the user, license and policy text, and
 * settings. onCreate must set the layout before initViews and initListeners, since both look up
 * buttons by id. Button visibility is decided in initViews from the session user and from stored
 * preferences. sessionRepository is filled by initInjections through the main component and is
 * read by initViews and by the change-user handler.
 */
package wash.rocket.xor.rocketwash.ui.main.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import javax.inject.Inject

import me.rocketsoft.rocketwash.individual.base.R

import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository
import wash.rocket.xor.rocketwash.di.ComponentProvider
import wash.rocket.xor.rocketwash.ui.BaseActivity
import wash.rocket.xor.rocketwash.ui.login.WelcomeActivity
import wash.rocket.xor.rocketwash.ui.main.MainActivity
import wash.rocket.xor.rocketwash.ui.main.history.HistoryActivity
import wash.rocket.xor.rocketwash.ui.main.menu.information.InformationActivity
import wash.rocket.xor.rocketwash.ui.main.profile.SettingsActivity
import wash.rocket.xor.rocketwash.util.Constants

class MenuActivity : BaseActivity() {

    companion object {
        fun getIntent(context: Context): Intent {
            return Intent(context, MenuActivity::class.java)
        }
    }

    @Inject
    lateinit var sessionRepository: SessionRepository

    override fun initInjections() {
        super.initInjections()
        // Fills the @Inject field sessionRepository. Reading that lateinit field before this runs
        // throws.
        ComponentProvider.Main.mainComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        initToolbar()
        initViews()
        initListeners()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        val user = sessionRepository.user
        // The history button is hidden only for a temporary session user. When there is no session
        // user at all, the button stays visible.
        findViewById<AppCompatButton>(R.id.buttonOrderHistory).visibility =
            if (user != null && user.isTemporary)
                View.GONE else View.VISIBLE
        // The change-user button depends on preferences.hasUser(), which is a different source
        // from the session user checked above.
        findViewById<AppCompatButton>(R.id.buttonChangeUser).visibility =
            if (preferences.hasUser())
                View.VISIBLE else View.GONE
    }

    private fun initListeners() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatButton>(R.id.buttonOrderHistory).setOnClickListener {
            startActivity(HistoryActivity.getIntent(this))
        }
        findViewById<AppCompatButton>(R.id.buttonChangeUser).setOnClickListener {
            // Logs out first, then picks the next screen: MainActivity when Constants has a
            // preselected brand, otherwise WelcomeActivity. This activity is not finished here.
            sessionRepository.logout()
            if (Constants.getPreSelectedBrandId() != null) {
                startActivity(MainActivity.getIntent(this))
            } else {
                startActivity(WelcomeActivity.getIntent(this))
            }

        }
        findViewById<AppCompatButton>(R.id.buttonLicenseInformation).setOnClickListener {
            startActivity(InformationActivity.getIntent(this, InformationActivity.TypeInformation.LICENSE))
        }
        findViewById<AppCompatButton>(R.id.buttonPolicyInformation).setOnClickListener {
            startActivity(InformationActivity.getIntent(this, InformationActivity.TypeInformation.POLICY))
        }
        findViewById<AppCompatButton>(R.id.buttonSetting).setOnClickListener {
            // Settings needs a stored user. Without one, only a warning toast is shown.
            if (preferences.hasUser()) {
                startActivity(SettingsActivity.getIntent(this))
            } else {
                showToastWarn(R.string.unauthorized_error)
            }

        }
    }

}
