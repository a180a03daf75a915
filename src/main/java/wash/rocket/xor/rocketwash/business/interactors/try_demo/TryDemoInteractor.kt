/*
 * Sets up a demo session from the brand and model picked on TryDemoActivity. Any stored session is
 * cleared first, so only the temporary user remains.
 */
package wash.rocket.xor.rocketwash.business.interactors.try_demo

import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository
import wash.rocket.xor.rocketwash.model.User
import wash.rocket.xor.rocketwash.model.Vehicle
import wash.rocket.xor.rocketwash.ui.login.try_demo.TryDemoActivity

class TryDemoInteractor(private val sessionRepository: SessionRepository) {

    /**
     * Stores a temporary user (no phone, no session) with one temporary car.
     */
    fun createDemoAccount(activity: TryDemoActivity) {
        // Throws IllegalStateException if either choice is missing, before anything has been
        // cleared.
        val brand = checkNotNull(activity.brand) { "No car brand" }
        val model = checkNotNull(activity.model) { "No car model" }
        val vehicle = Vehicle(brand, model, null)
        sessionRepository.logout()
        sessionRepository.user = User(0, null, null, null, listOf(vehicle), vehicle)
    }
}
