/*
 * The settings screen: FragmentHostActivity shows a ProfileEditFragment under the settings menu
 * title, with a back arrow.
 */
package wash.rocket.xor.rocketwash.ui.main.profile

import android.content.Context
import android.content.Intent
import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.ui.FragmentHostActivity

class SettingsActivity : FragmentHostActivity(R.string.menu_settings, { ProfileEditFragment.newInstance() }) {

    companion object {
        fun getIntent(context: Context) = Intent(context, SettingsActivity::class.java)
    }
}
