/*
 * newInstance packs the wash, organisation, car model and earlier choices into the arguments.
 * onViewCreated loads that wash's services for the car and maps them into groups, with the earlier
 * choices carried into GroupServicesDto. done gathers the checked services, passes them to the
 * target fragment's onActivityResult, and pops the back stack. onDestroyView cancels the API so
 * that a late response can't touch destroyed views.
 */
package wash.rocket.xor.rocketwash.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.adapters.ExpandableServiceAdapter
import wash.rocket.xor.rocketwash.data.dto.ChoiceServiceDto
import wash.rocket.xor.rocketwash.data.dto.GroupServicesDto

/**
 * Lists the wash's services by group; done returns every checked service to the target fragment.
 */
class ChoiceServicesFragment : BaseFragment() {

    /**
     * Empty until the load succeeds, so pressing done before then returns an empty list.
     */
    private var groups: List<GroupServicesDto> = emptyList()

    override val titleRes: Int
        get() = R.string.choice_services_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_choice_services, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val progressBar = view.findViewById<View>(R.id.progressBar)
        recyclerView.layoutManager = LinearLayoutManager(context)
        view.findViewById<View>(R.id.buttonDone).setOnClickListener { done() }

        val args = requireArguments()
        // A missing key means no services are preselected.
        val oldServices = args.getParcelableArrayList<ChoiceServiceDto>(KEY_SERVICES) ?: emptyList<ChoiceServiceDto>()
        // organizationId is read back with getSerializable and cast to Int? because newInstance
        // stores it that way to keep null apart from 0, which getInt would return.
        apiSupport.getServices(
            preferences.sessionID,
            args.getInt(KEY_WASH_SERVICE_ID),
            args.getLong(KEY_CAR_MODEL_ID),
            args.getSerializable(KEY_ORGANIZATION_ID) as Int?,
            { result ->
                progressBar.visibility = View.GONE
                // Runs on the main thread through ApiSupportImpl's handler, and only while no
                // cancel has happened, so the captured views are still live.
                groups = GroupServicesDto.getGroupMappedList(result.list, oldServices)
                recyclerView.adapter = ExpandableServiceAdapter(groups)
            },
            {
                progressBar.visibility = View.GONE
                showToastError(R.string.error_loading_data)
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the callbacks of a load still in flight, which would otherwise touch this
        // destroyed view's RecyclerView and progress bar.
        apiSupport.cancel()
    }

    private fun done() {
        // Copied into an ArrayList for putExtra. Items come in group order, then in their order
        // within each group.
        val checked = ArrayList(groups.flatMap { it.services }.filter { it.isCheck })
        // With no target fragment nothing is delivered, but the screen still closes.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtra(EXTRA_CHOICE_SERVICES, checked))
        parentFragmentManager.popBackStack()
    }

    companion object {
        const val EXTRA_CHOICE_SERVICES = "choiceServices"
        private const val KEY_WASH_SERVICE_ID = "washServiceId"
        private const val KEY_ORGANIZATION_ID = "organizationId"
        private const val KEY_CAR_MODEL_ID = "carModelId"
        /**
         * Same string as EXTRA_CHOICE_SERVICES. This one is an argument key, the other a result
         * extra.
         */
        private const val KEY_SERVICES = "choiceServices"

        @JvmStatic
        fun newInstance(washServiceId: Int, organizationId: Int?, carModelId: Long, choiceServices: List<ChoiceServiceDto>?) =
            ChoiceServicesFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_WASH_SERVICE_ID, washServiceId)
                    putSerializable(KEY_ORGANIZATION_ID, organizationId)
                    putLong(KEY_CAR_MODEL_ID, carModelId)
                    putParcelableArrayList(KEY_SERVICES, ArrayList(choiceServices.orEmpty()))
                }
            }
    }
}
