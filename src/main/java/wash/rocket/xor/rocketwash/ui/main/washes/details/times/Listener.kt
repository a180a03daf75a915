/*
 * Callbacks from the time pages: the times have finished loading, or a time has been picked.
 */
package wash.rocket.xor.rocketwash.ui.main.washes.details.times

import wash.rocket.xor.rocketwash.model.TimePeriods

interface Listener {
    fun onTimesLoaded()
    fun onTimeSelected(time: TimePeriods)
}
