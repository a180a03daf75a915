package wash.rocket.xor.rocketwash

import me.rocketsoft.rocketwash.individual.base.R
import wash.rocket.xor.rocketwash.util.Constants

/**
 * The start: reads the build's settings (an empty organisation id means aggregator mode) before
 * the base application starts its services.
 */
class RocketWashApplication : RocketWashBaseApplication() {

    override fun onCreate() {
        Constants.init(
            getString(R.string.organization_id).toIntOrNull(),
            getString(R.string.onesignal_app_id),
            getString(R.string.pre_selected_brand_id).toIntOrNull()
        )
        super.onCreate()
    }
}
