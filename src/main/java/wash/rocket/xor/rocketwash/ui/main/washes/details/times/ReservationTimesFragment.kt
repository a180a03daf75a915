/*
 * Shows one pager page per day, each a TimesFragment built by the adapter for the day
 * TimeUtils.getDayForPosition gives. selectedPage follows the current page through swipes, the
 * prev/next buttons and the date picker, and drives the date title. loadAvailableTimes sums the
 * durations of the ticked services and passes the total to the adapter. The adapter keeps that
 * total for pages it creates later and reloads the pages it already holds. The adapter only exists
 * once onViewCreated has run, so loadAvailableTimes must not be called before that.
 */
package wash.rocket.xor.rocketwash.ui.main.washes.details.times

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import java.util.Calendar
import me.rocketsoft.rocketwash.individual.base.R
import me.rocketwash.client.data.dto.WashService
import wash.rocket.xor.rocketwash.data.dto.ChoiceServiceDto
import wash.rocket.xor.rocketwash.ui.BaseFragment
import wash.rocket.xor.rocketwash.util.TimeUtils

class ReservationTimesFragment : BaseFragment() {
    private lateinit var washService: WashService
    /**
     * Index of the page on screen, kept in step by onPageSelected and the buttons.
     */
    internal var selectedPage: Int = 0
    /**
     * Read only when the adapter is built in onViewCreated, so it must be set before then to reach
     * the pages.
     */
    var listener: Listener? = null
    var firstTime: String? = null
    private lateinit var timesFragmentAdapter: TimesFragmentAdapter
    /**
     * Last total from loadAvailableTimes, in the same units as ChoiceServiceDto.duration.
     */
    private var servicesDuration: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_reservation_times,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws unless the fragment was made through getInstance, which fills these arguments.
        arguments!!.run {
            washService = getSerializable(KEY_WASH_SERVICE) as WashService
            // Uses childFragmentManager because the day pages are nested inside this fragment.
            timesFragmentAdapter = TimesFragmentAdapter(washService, listener, childFragmentManager)
            requireView().findViewById<ViewPager>(R.id.viewPager).adapter = timesFragmentAdapter
        }

        initListeners()
        // Fills the date title for the starting page, since onPageSelected fires only on a change.
        updateTitleOfPage(selectedPage)
    }

    private fun initListeners() {
        requireView().findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    selectedPage = position
                    updateTitleOfPage(selectedPage)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
        requireView().findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener {
            // Stops at page 0.
            if (selectedPage > 0) {
                selectedPage -= 1
                requireView().findViewById<ViewPager>(R.id.viewPager)
                    .setCurrentItem(selectedPage, true)
            }
        }

        requireView().findViewById<ImageButton>(R.id.buttonNext).setOnClickListener {
            // Stops at the last day, count - 1.
            if (selectedPage < timesFragmentAdapter.count - 1) {
                selectedPage += 1
                requireView().findViewById<ViewPager>(R.id.viewPager)
                    .setCurrentItem(selectedPage, true)
            }
        }

        requireView().findViewById<TextView>(R.id.textViewDate).setOnClickListener {
            // The picker opens on the day of the current page.
            val selectedDay = TimeUtils.getDayForPosition(selectedPage)
            DatePickerDialog(
                requireContext(),
                { _, year, month, dayOfMonth ->
                    // Move to the page showing the picked day
                    for (position in 0 until TimeUtils.DAYS_OF_TIME) {
                        val day = TimeUtils.getDayForPosition(position)
                        if (day.get(Calendar.YEAR) == year &&
                            day.get(Calendar.MONTH) == month &&
                            day.get(Calendar.DAY_OF_MONTH) == dayOfMonth
                        ) {
                            // Changing pages fires onPageSelected, which updates selectedPage and
                            // the title.
                            requireView().findViewById<ViewPager>(R.id.viewPager)
                                .setCurrentItem(position, true)
                            break
                        }
                    }
                },
                selectedDay.get(Calendar.YEAR),
                selectedDay.get(Calendar.MONTH),
                selectedDay.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    private fun updateTitleOfPage(position: Int) {
        requireView().findViewById<TextView>(R.id.textViewDate).text =
            timesFragmentAdapter.getPageTitle(position)
    }

    /**
     * Builds a fixed TimeUtils.DAYS_OF_TIME pages, each TimesFragment getting the day's date, the
     * stored duration and the listener.
     */
    class TimesFragmentAdapter(
        var washService: WashService,
        var listener: Listener?,
        fragmentManager: FragmentManager
    ) : CachingFragmentStatePagerAdapter(fragmentManager) {
        /**
         * Stays 0 until loadAvailableTimes runs, so earlier pages are built with duration 0.
         */
        private var duration = 0

        override fun getCount(): Int = TimeUtils.DAYS_OF_TIME

        override fun getItem(position: Int): Fragment {
            val day = TimeUtils.getDayForPosition(position)
            val date = day.time
            return TimesFragment.getInstance(
                washService,
                date,
                duration,
                listener
            )
        }

        override fun getPageTitle(position: Int): CharSequence {
            val currentDay = TimeUtils.getDayForPosition(position)

            return TimeUtils.getFormattedDate(currentDay.time)
        }

        fun loadAvailableTimes(servicesDuration: Int) {
            duration = servicesDuration
            // Walks the pages currently held, whatever positions they sit at; pages made later
            // take the stored duration in getItem.
            for (i in 0 until registeredFragments.size()) {
                // Entries may be null, which the safe call skips.
                val fragment = registeredFragments.valueAt(i) as TimesFragment?
                fragment?.loadTimesByDate(duration)
            }
        }
    }

    fun loadAvailableTimes(choiceServices: List<ChoiceServiceDto>?) {
        // Ticked durations 30 and 45 plus an unticked 20 give 75. A null list gives 0.
        servicesDuration = choiceServices?.filter { it.isCheck }?.sumBy { it.duration } ?: 0
        timesFragmentAdapter.loadAvailableTimes(servicesDuration)
    }

    @Deprecated("")
    fun clearSelectors() {}

    companion object {

        private val TAG = ReservationTimesFragment::class.java.simpleName
        /**
         * Becomes "ReservationTimesFragment-KEY_WASH_SERVICE".
         */
        private val KEY_WASH_SERVICE = "$TAG-KEY_WASH_SERVICE"

        /**
         * The wash service is stored serialized in arguments and read back in onViewCreated.
         */
        @JvmStatic
        fun getInstance(washService: WashService): ReservationTimesFragment {
            return ReservationTimesFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(KEY_WASH_SERVICE, washService)
                }
            }
        }
    }

}
