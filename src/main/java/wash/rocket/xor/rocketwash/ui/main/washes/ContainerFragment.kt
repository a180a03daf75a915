/*
 * One tab of the main screen. It holds a stack of child screens in a FrameLayout with the id
 * contentContainer, and the root screen depends on the TypeFragment argument. Later screens are
 * added into the same container, as WashesFragment does with a back-stack entry. Lifecycle
 * callbacks on the child fragment manager recompute the top screen, hide the others and copy the
 * top's title to the activity. Location updates either go straight to WashesFragment or wait in
 * pendingLocation until the root is created, and back presses pop the child stack first.
 */
package wash.rocket.xor.rocketwash.ui.main.washes

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.ui.BaseFragment
import wash.rocket.xor.rocketwash.ui.main.history.HistoryFragment
import wash.rocket.xor.rocketwash.ui.main.profile.ProfileEditFragment

class ContainerFragment : BaseFragment() {

    enum class TypeFragment { WASHES, PROFILE, HISTORY }

    /**
     * A location that arrives before the root exists waits here until createRoot hands it to the
     * new WashesFragment.
     */
    private var pendingLocation: Location? = null

    /**
     * Read from the arguments each time, so it survives re-creation. It throws if the arguments
     * are missing, so create instances only with newInstance.
     */
    private val type: TypeFragment
        get() = requireArguments().getSerializable(EXTRA_TYPE) as TypeFragment

    private val childCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) = onTopChanged()
        // Detach covers a screen that is popped off the stack together with its transaction.
        override fun onFragmentDetached(fm: FragmentManager, f: Fragment) = onTopChanged()
        // A screen removed while its adding transaction stays on the back stack (a booked wash
        // closes itself) is not detached, only its view destroyed.
        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) = onTopChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing false limits the callbacks to direct children, not their nested fragments.
        childFragmentManager.registerFragmentLifecycleCallbacks(childCallbacks, false)
    }

    /**
     * The container is built in code, and its id is the target for both the root and later
     * screens.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { id = R.id.contentContainer }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After re-creation the manager restores the children, so the root is added only when the
        // container is empty.
        if (childFragmentManager.findFragmentById(R.id.contentContainer) == null) {
            // commitNow adds the root before this method returns, so findFragmentById and
            // onLocationUpdated can see it at once.
            childFragmentManager.beginTransaction().add(R.id.contentContainer, createRoot()).commitNow()
        }
    }

    private fun createRoot(): Fragment = when (type) {
        TypeFragment.WASHES -> WashesFragment().also { it.location = pendingLocation }
        TypeFragment.PROFILE -> ProfileEditFragment.newInstance()
        TypeFragment.HISTORY -> HistoryFragment()
    }

    /** Only the top screen of the stack is shown, and its title is the activity's title. */
    private fun onTopChanged() {
        // While this tab is being detached its screens stop too; the new tab sets the title.
        if (isDetached) return
        // findFragmentById gives the most recently added screen in the container, which is the top
        // of the stack.
        val top = childFragmentManager.findFragmentById(R.id.contentContainer) ?: return
        // For example, with the root and one details screen, the root's view becomes GONE and the
        // details view VISIBLE. After a pop, the root is VISIBLE again.
        childFragmentManager.fragments.filter { it.id == R.id.contentContainer }
                .forEach { it.view?.visibility = if (it === top) View.VISIBLE else View.GONE }
        // Returns when no context is attached. A top screen that is not a BaseFragment gives no
        // title.
        val title = (top as? BaseFragment)?.getTitle(context ?: return)
        // A null or empty title leaves the current activity title unchanged.
        if (!title.isNullOrEmpty()) activity?.title = title
    }

    fun onLocationUpdated(location: Location?) {
        if (location == null || type != TypeFragment.WASHES) return
        // Until the fragment is attached, host is null and the child manager cannot be asked, so
        // the location is kept for later.
        val washes = if (host == null) null else childFragmentManager.fragments.firstOrNull { it is WashesFragment }
        if (washes is WashesFragment) washes.onLocationUpdated(location) else pendingLocation = location
    }

    override fun onBackPress(): Boolean {
        // With no back-stack entries only the root is left, so returning false lets the activity
        // handle back.
        if (childFragmentManager.backStackEntryCount == 0) return false
        childFragmentManager.popBackStack()
        return true
    }

    companion object {
        private const val EXTRA_TYPE = "ContainerFragment_TYPE"

        /**
         * The type goes into the arguments, where the type getter reads it back.
         */
        fun newInstance(type: TypeFragment) = ContainerFragment().apply {
            arguments = Bundle().apply { putSerializable(EXTRA_TYPE, type) }
        }
    }
}
