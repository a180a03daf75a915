package wash.rocket.xor.rocketwash.ui.main.washes.details.times

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.rocketsoft.rocketwash.individual.base.R
import me.rocketwash.client.data.dto.WashService
import wash.rocket.xor.rocketwash.ui.BaseFragment

/**
 * One day's free times of a wash as buttons. With no duration (no services checked) it shows a
 * hint instead of times.
 */
class TimesFragment : BaseFragment() {

    /**
     * Not kept across re-creation, so it falls back to the parent's listener.
     */
    var listener: Listener? = null
        get() = field ?: (parentFragment as? ReservationTimesFragment)?.listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_times, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        apiSupport.cancel()
    }

    /**
     * Called on every held page when the services change. The parent's first time is cleared here,
     * before any page's answer can arrive, and the answers then set it to the earliest time found.
     * With no services it is kept, so the call button still reaches the booking, which warns.
     */
    fun loadTimesByDate(duration: Int) {
        requireArguments().putInt(KEY_DURATION, duration)
        if (duration > 0) (parentFragment as? ReservationTimesFragment)?.firstTime = null
        if (view != null) load()
    }

    private fun load() {
        val args = requireArguments()
        val duration = args.getInt(KEY_DURATION)
        val washService = args.getSerializable(KEY_WASH_SERVICE) as WashService
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(args.getSerializable(KEY_DATE) as Date)
        val grid = requireView().findViewById<ViewGroup>(R.id.timesGrid)
        val emptyText = requireView().findViewById<TextView>(R.id.emptyText)
        val progressBar = requireView().findViewById<View>(R.id.progressBar)

        apiSupport.cancel()
        grid.removeAllViews()
        emptyText.visibility = View.GONE
        if (duration <= 0) {
            emptyText.setText(R.string.times_choose_services)
            emptyText.visibility = View.VISIBLE
            return
        }
        progressBar.visibility = View.VISIBLE
        apiSupport.getFreeTimes(sessionRepository.sessionId, washService.id, date, duration, washService.organization_id, { times ->
            progressBar.visibility = View.GONE
            times.forEach { time ->
                grid.addView(Button(requireContext()).apply {
                    text = time.getTime_from_no_time_zone().substring(11, 16)
                    setOnClickListener { listener?.onTimeSelected(time) }
                })
            }
            if (times.isEmpty()) {
                emptyText.setText(R.string.times_empty)
                emptyText.visibility = View.VISIBLE
            }
            // The local times compare as text, so the smallest string is the earliest time.
            val first = times.map { it.getTime_from_no_time_zone() }.minOrNull()
            val parent = parentFragment as? ReservationTimesFragment
            if (parent != null && first != null && (parent.firstTime == null || first < parent.firstTime!!)) {
                parent.firstTime = first
            }
            listener?.onTimesLoaded()
        }, {
            progressBar.visibility = View.GONE
            emptyText.setText(R.string.error_loading_data)
            emptyText.visibility = View.VISIBLE
        })
    }

    companion object {
        private const val KEY_WASH_SERVICE = "washService"
        private const val KEY_DATE = "date"
        private const val KEY_DURATION = "duration"

        fun getInstance(washService: WashService, date: Date, duration: Int, listener: Listener?) =
            TimesFragment().apply {
                this.listener = listener
                arguments = Bundle().apply {
                    putSerializable(KEY_WASH_SERVICE, washService)
                    putSerializable(KEY_DATE, date)
                    putInt(KEY_DURATION, duration)
                }
            }
    }
}
