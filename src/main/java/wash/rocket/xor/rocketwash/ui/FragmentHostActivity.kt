/*
 * Hosts one fragment under a toolbar with a back arrow. Subclasses supply the title resource and a
 * factory for the fragment.
 */
package wash.rocket.xor.rocketwash.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.activity_fragment.*
import me.rocketsoft.rocketwash.individual.base.R

/** Shows one fragment under a toolbar with a title and a back arrow. */
open class FragmentHostActivity(private val titleId: Int, private val create: () -> Fragment) : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(titleId)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar arrow behaves like the system back key.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // On re-creation the fragment manager restores the earlier fragment, so adding again would
        // stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, create()).commit()
    }
}
