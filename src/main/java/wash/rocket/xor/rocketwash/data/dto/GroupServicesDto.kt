/*
 * Wraps a named category and its services as an ExpandableGroup for an expandable list.
 */
package wash.rocket.xor.rocketwash.data.dto

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import me.rocketwash.client.data.dto.GroupServices
import wash.rocket.xor.rocketwash.ui.main.washes.details.getMappedGroup

class GroupServicesDto(var category: String, var services: List<ChoiceServiceDto>) :
        ExpandableGroup<ChoiceServiceDto>(category, services) {

    companion object {
        /**
         * Builds one group per GroupServices, keeping input order, through getMappedGroup, which
         * also receives oldServices. An empty input gives an empty list.
         */
        fun getGroupMappedList(groupServices: List<GroupServices>,
                               oldServices: List<ChoiceServiceDto>): List<GroupServicesDto> {
            return groupServices.map {
                it.getMappedGroup(oldServices)
            }
        }
    }

}
