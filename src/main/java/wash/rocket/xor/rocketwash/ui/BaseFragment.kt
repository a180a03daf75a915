/*
 * Base for screens. It gives each fragment the app's Preferences and SessionRepository from
 * ComponentProvider, its own ApiSupportImpl, and a title. Toast and analytics calls are forwarded
 * to the hosting BaseActivity. They do nothing when the fragment is detached or its host is not a
 * BaseActivity.
 */
package wash.rocket.xor.rocketwash.ui

import android.content.Context
import androidx.fragment.app.Fragment
import me.rocketwash.client.data.api.support.ApiSupportImpl
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository
import wash.rocket.xor.rocketwash.di.ComponentProvider
import wash.rocket.xor.rocketwash.util.Preferences

open class BaseFragment : Fragment() {

    @JvmField
    protected val preferences: Preferences = ComponentProvider.appComponent.preferences

    @JvmField
    protected val apiSupport = ApiSupportImpl()

    protected val sessionRepository: SessionRepository
        get() = ComponentProvider.appComponent.getSessionRepository()

    protected val TAG: String = javaClass.simpleName

    open val titleRes: Int
        get() = 0

    /**
     * Subclasses override titleRes or getTitle. With neither overridden, the title is empty.
     */
    open fun getTitle(context: Context): String = if (titleRes != 0) context.getString(titleRes) else ""

    open fun onBackPress(): Boolean = false

    private val baseActivity: BaseActivity?
        get() = activity as? BaseActivity

    fun sendEvent(name: String, map: Map<String, Any?>) {
        baseActivity?.sendEvent(name, map)
    }

    fun sendFacebookEvent(name: String) { baseActivity?.sendFacebookEvent(name) }

    fun showToastOk(messageId: Int) { baseActivity?.showToastOk(messageId) }

    fun showToastOk(message: String?) { baseActivity?.showToastOk(message) }

    fun showToastError(messageId: Int) { baseActivity?.showToastError(messageId) }

    fun showToastError(message: String?) { baseActivity?.showToastError(message) }

    fun showToastWarn(messageId: Int) { baseActivity?.showToastWarn(messageId) }

    fun showToastWarn(message: String?) { baseActivity?.showToastWarn(message) }
}
