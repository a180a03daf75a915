/*
 * Header holder for one service category; bind shows the category title, while expanding and
 * collapsing on click comes from the library's GroupViewHolder.
 */
package wash.rocket.xor.rocketwash.adapters

import android.view.View
import android.widget.TextView

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

import me.rocketsoft.rocketwash.individual.base.R

import wash.rocket.xor.rocketwash.data.dto.GroupServicesDto

class GroupServiceViewHolder(
    itemView: View
) : GroupViewHolder(itemView) {
    private val categoryTitle: TextView = itemView.findViewById(R.id.titleCategory)

    fun bind(
        category: ExpandableGroup<GroupServicesDto>
    ) {
        categoryTitle.text = category.title
    }
}
