/*
 * Shows the user's completed orders with totals, loading them from the API on first start or on
 * pull-to-refresh, and opens a detail screen for a tapped order. loadHistory moves the screen
 * between three containers (loading, content and empty) through showProgress, hideProgress and
 * showEmptyResult, with exactly one visible at a time. The adapter is a field of a retained
 * instance, so loaded rows outlive configuration changes and are not fetched again while the
 * adapter is non-empty. When a detail screen returns RESULT_OK, its order is written into the
 * adapter without a reload.
 */
package wash.rocket.xor.rocketwash.ui.main.history

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.crashlytics.android.Crashlytics

import me.rocketwash.client.data.dto.OrderCompleted

import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.model.User
import wash.rocket.xor.rocketwash.ui.BaseFragment
import wash.rocket.xor.rocketwash.ui.main.history.details.OrderDetailActivity
import wash.rocket.xor.rocketwash.util.Constants

class HistoryFragment : BaseFragment() {

    private var user: User? = null
    /**
     * Request code that ties a result arriving in onActivityResult to the order detail screen
     * started from an item click.
     */
    private val REQUEST_CODE_RESERVATION_ANSWERS = 312

    private val historyAdapter = HistoryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and so historyAdapter with its rows, across configuration changes.
        // onStart relies on this to skip reloading.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Read again each time the view is created. It is used only as the user_id in the
        // analytics event sent on item clicks.
        user = preferences.user
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onStart() {
        super.onStart()
        // Fetches only when the adapter reports empty, so returning to this tab does not fetch
        // again. A failed or empty fetch never fills the adapter, so the next start tries again.
        if (historyAdapter.isEmpty()) {
            loadHistory()
        }
    }

    override val titleRes: Int
        get() = R.string.main_tab_history

    private fun initViews() {
        val swipeToRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout)
        swipeToRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once, and loadHistory shows its own loading
            // container instead.
            swipeToRefreshLayout.isRefreshing = false
            loadHistory()
        }
        requireView().findViewById<RecyclerView>(R.id.servicesRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.servicesRecyclerView).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        requireView().findViewById<RecyclerView>(R.id.servicesRecyclerView).adapter = historyAdapter

        historyAdapter.setOnItemClickListener(object : HistoryAdapter.OnItemClickListener {
            override fun onItemClick(order: OrderCompleted?) {
                // The event is sent before the null check, so it also fires when the tapped order
                // is null.
                sendEvent(
                    "history_details",
                    mapOf("user_id" to user?.id)
                )
                if (null != order)
                    OrderDetailActivity.startForResult(
                        this@HistoryFragment,
                        order,
                        REQUEST_CODE_RESERVATION_ANSWERS
                    ) else {
                    Crashlytics.log(android.util.Log.ERROR, TAG, "Reservation History is NULL")
                    showToastError(R.string.error_open_history_details)
                }
            }
        })
    }

    fun loadHistory() {
        showProgress()
        // On success the loading container is swapped for content. An empty list then switches to
        // the empty container and leaves the totals and adapter untouched. For example, a refresh
        // that returns zero orders hides the old rows behind the empty view.
        apiSupport.getHistoryCompletable(
            sessionRepository.sessionId,
            Constants.getOrganizationId(),
            {
                hideProgress()
                val list = it.list
                if (list.isEmpty()) {
                    showEmptyResult()
                } else {
                    requireView().findViewById<TextView>(R.id.totalOrdersTextView).text = it.totalCount.toString()
                    requireView().findViewById<TextView>(R.id.paidBonusesTextView).text = it.totalPaidWithBonuses.toString()
                    requireView().findViewById<TextView>(R.id.discountReceivedTextView).text = it.totalDiscountReceived.toString()
                    historyAdapter.setOrderCompletedList(list)
                }
            },
            {
                // A failed request looks the same as an empty history, and no message tells the
                // two apart.
                showEmptyResult()
            }
        )
    }

    /**
     * showProgress, hideProgress and showEmptyResult each make one of the three containers visible
     * and hide the other two.
     */
    private fun showProgress() {
        requireView().findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.emptyContainer).visibility = View.GONE
    }

    private fun hideProgress() {
        requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.emptyContainer).visibility = View.GONE
    }

    fun showEmptyResult() {
        requireView().findViewById<LinearLayout>(R.id.emptyContainer).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.contentContainer).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful return from the detail screen that carries data is handled. The
            // extra must hold an OrderCompleted, which is handed to updateOrder instead of
            // reloading the whole history.
            if (requestCode == REQUEST_CODE_RESERVATION_ANSWERS && data != null) {
                val order: OrderCompleted =
                    data.getSerializableExtra(OrderCompleted.EXTRA_ORDER_COMPLETED) as OrderCompleted
                historyAdapter.updateOrder(order)
            }
        }
    }

}
