package wash.rocket.xor.rocketwash.business.interactors.add_car

import me.rocketwash.client.data.api.RocketWashApi
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository
import wash.rocket.xor.rocketwash.util.mapToUser

class AddCarInteractor(
    private val api: RocketWashApi,
    private val sessionRepository: SessionRepository
) {

    /**
     * Stores the updated user. The selected car stays selected if the profile still has it;
     * otherwise the added car is selected.
     */
    suspend fun addCar(brandId: Int, modelId: Long, tag: String) {
        val sessionId = checkNotNull(sessionRepository.sessionId) { "Sign in to add a car" }
        val old = sessionRepository.user
        val user = api.addCar(sessionId, brandId, modelId, tag).await().mapToUser()
        val oldCars = old?.vehicleList.orEmpty()
        user.vehicle = user.vehicleList.find { it == old?.vehicle }
            ?: user.vehicleList.lastOrNull { it !in oldCars }
            ?: user.vehicle
        sessionRepository.user = user
    }
}
