/*
 * A FragmentStatePagerAdapter base that resumes only the current page. It records each page
 * fragment it instantiates in registeredFragments, keyed by position, and removes the entry when
 * that page is destroyed, so callers can reach the pages that are live.
 */
package wash.rocket.xor.rocketwash.ui.main.washes.details.times

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Keeps the pages it currently holds, keyed by position.
 */
abstract class CachingFragmentStatePagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Holds only the pages that are instantiated now; get(position) returns null for any other
     * page.
     */
    val registeredFragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // super returns the page fragment, whether it is newly created or already held.
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The entry is removed before super destroys the page, so registeredFragments never points
        // to a destroyed page.
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }
}
