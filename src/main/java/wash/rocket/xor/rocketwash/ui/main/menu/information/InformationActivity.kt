/*
 * Shows one static text screen, either the license or the policy. The choice comes from a
 * TypeInformation extra that getIntent puts into the intent, and both the title and the text come
 * from string resources.
 */
package wash.rocket.xor.rocketwash.ui.main.menu.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_information.*
import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.ui.BaseActivity

class InformationActivity : BaseActivity() {

    enum class TypeInformation { LICENSE, POLICY }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)
        // Only an exact LICENSE shows the license. Any other value, including a missing extra,
        // shows the policy.
        val license = intent.getSerializableExtra(EXTRA_TYPE) == TypeInformation.LICENSE
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(if (license) R.string.information_license_title else R.string.information_policy_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        informationTextView.setText(if (license) R.string.license_text else R.string.policy_text)
    }

    companion object {
        /**
         * The enum is stored as a Serializable under this key and compared again on read.
         */
        private const val EXTRA_TYPE = "InformationActivity_TYPE"

        fun getIntent(context: Context, type: TypeInformation): Intent =
                Intent(context, InformationActivity::class.java).putExtra(EXTRA_TYPE, type)
    }
}
