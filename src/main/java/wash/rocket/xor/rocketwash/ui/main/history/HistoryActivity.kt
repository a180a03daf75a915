/*
 * The history screen: FragmentHostActivity shows a HistoryFragment under the history tab title,
 * with a back arrow.
 */
package wash.rocket.xor.rocketwash.ui.main.history

import android.content.Context
import android.content.Intent
import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.ui.FragmentHostActivity

class HistoryActivity : FragmentHostActivity(R.string.main_tab_history, { HistoryFragment() }) {

    companion object {
        fun getIntent(context: Context) = Intent(context, HistoryActivity::class.java)
    }
}
