/*
 * Turns service groups from the client into tickable ChoiceServiceDto lists and turns ticked
 * entries back into reservation request services. Ticks survive a remap only by matching id.
 */
package wash.rocket.xor.rocketwash.ui.main.washes.details

import me.rocketwash.client.data.dto.GroupServices
import me.rocketwash.client.data.requests.ReservationRequest
import wash.rocket.xor.rocketwash.data.dto.ChoiceServiceDto
import wash.rocket.xor.rocketwash.data.dto.GroupServicesDto

fun List<GroupServices>.getDefaultServices(): List<ChoiceServiceDto> {
    // Throws if no group has services; otherwise the first service of that group comes back
    // ticked.
    return this.first { srv -> srv.services.isNotEmpty() }
        .getMappedGroup(emptyList())
        .services
            .take(1)
            .onEach { it.isCheck = true }
}

fun GroupServices.getMappedGroup(oldServices: List<ChoiceServiceDto>): GroupServicesDto {
    // A new service is ticked only when oldServices has a ticked entry with the same id.
    return GroupServicesDto(
        category = category,
        services = services.map { service ->
            ChoiceServiceDto(
                id = service.id,
                name = service.name,
                price = service.price,
                duration = service.duration,
                description = service.description,
                isCheck = oldServices.any { it.id == service.id && it.isCheck })
        }
    )
}

/**
 * Each ticked service is sent with a count of 1.
 */
fun List<ChoiceServiceDto>.getCheckedServices(): List<ReservationRequest.Service> =
    this.filter { it.isCheck }.map { ReservationRequest.Service(it.id, 1) }
