/*
 * Feeds the expandable RecyclerView, with service categories as groups and selectable services as
 * their children. choiceServiceList starts with every service already marked checked. After that
 * it is kept in step with user taps through a listener that is attached to each child holder when
 * it is bound. The Context taken when a group holder is created is passed to child binds so they
 * can show dialogs.
 */
package wash.rocket.xor.rocketwash.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

import me.rocketsoft.rocketwash.individual.base.R

import wash.rocket.xor.rocketwash.data.dto.ChoiceServiceDto
import wash.rocket.xor.rocketwash.data.dto.GroupServicesDto

class ExpandableServiceAdapter(groups: List<GroupServicesDto>) :
    ExpandableRecyclerViewAdapter<GroupServiceViewHolder, ChoiceViewHolder>(groups) {

    /**
     * Set in onCreateGroupViewHolder; child binds read it, so reading it before any group holder
     * exists throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * Example: groups [A checked, B] and [C checked] give an initial list [A, C].
     */
    val choiceServiceList = mutableListOf<ChoiceServiceDto>().apply {
        groups.forEach { dto ->
            dto.services.filter { it.isCheck }.apply {
                addAll(this)
            }
        }
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GroupServiceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        val itemCategoryView = inflater.inflate(R.layout.item_category_service, parent, false)
        return GroupServiceViewHolder(itemCategoryView)
    }


    override fun onBindGroupViewHolder(holder: GroupServiceViewHolder, flatPosition: Int, group: ExpandableGroup<*>) {
        holder.bind(group as ExpandableGroup<GroupServicesDto>)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_choice_service, parent, false)
        return ChoiceViewHolder(view)
    }

    override fun onBindChildViewHolder(holder: ChoiceViewHolder, flatPosition: Int, group: ExpandableGroup<*>, childIndex: Int) {
        val dto = (group as GroupServicesDto).items[childIndex]
        holder.bind(dto, context)
        // A fresh listener on each bind replaces the one left from the holder's previous item.
        holder.mOnSelectedItem = object : IOnSelectedItem {
            override fun onSelectedItem(item: ChoiceServiceDto, checked: Boolean) {
                if (checked) {
                    // add appends without checking for an existing entry; remove drops only the
                    // first equal element.
                    choiceServiceList.add(item)
                } else {
                    choiceServiceList.remove(item)
                }
            }
        }
    }

    interface IOnRequestNextPage {
        fun onRequestNextPage()
    }

    interface IOnSelectedItem {
        fun onSelectedItem(item: ChoiceServiceDto, checked: Boolean)
    }
}
