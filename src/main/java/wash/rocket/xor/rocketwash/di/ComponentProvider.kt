/*
 * Wires interactors and repositories into activities by hand. AppComponent holds the shared
 * Preferences and a single SessionRepository for the app's lifetime. The Login, AddCar and Main
 * holders build a new subcomponent over it on each access, and each inject call creates new
 * interactors in the activity's fields. Reading any of them before init throws
 * UninitializedPropertyAccessException.
 */
@file:Suppress("DEPRECATION")

package wash.rocket.xor.rocketwash.di

import android.app.Application
import android.content.Context
import me.rocketwash.client.RocketWashClient
import me.rocketwash.client.data.api.RocketWashApi
import wash.rocket.xor.rocketwash.business.interactors.add_car.AddCarInteractor
import wash.rocket.xor.rocketwash.business.interactors.login.LoginInteractor
import wash.rocket.xor.rocketwash.business.interactors.try_demo.TryDemoInteractor
import wash.rocket.xor.rocketwash.business.repositories.session.SessionRepository
import wash.rocket.xor.rocketwash.ui.login.sign_in.SignInFinishActivity
import wash.rocket.xor.rocketwash.ui.login.sign_in.add_car.AddCarActivity
import wash.rocket.xor.rocketwash.ui.login.try_demo.TryDemoActivity
import wash.rocket.xor.rocketwash.ui.main.menu.MenuActivity
import wash.rocket.xor.rocketwash.util.Preferences

/**
 * Hand-written components. init must run first (Application.onCreate); the subcomponents read the
 * app component when they are fetched.
 */
object ComponentProvider {

    /**
     * Set by init; the private setter keeps other code from replacing it.
     */
    lateinit var appComponent: AppComponent
        private set

    fun init(application: Application) {
        appComponent = AppComponent(application)
    }

    class AppComponent(context: Context) {
        val preferences = Preferences(context)
        private val sessionRepository = SessionRepository(context)

        /**
         * A getter rather than a stored value, so each read goes to RocketWashClient and picks up
         * its current base URL.
         */
        val api: RocketWashApi
            get() = RocketWashClient.api

        fun getSessionRepository(): SessionRepository = sessionRepository
    }

    object Login {
        val loginSubcomponent
            get() = LoginSubcomponent(appComponent)

        class LoginSubcomponent(private val app: AppComponent) {
            fun inject(activity: SignInFinishActivity) {
                // Both interactors get the app's single SessionRepository. A session stored here
                // is therefore the one MenuActivity's injected repository reads.
                activity.loginInteractor = LoginInteractor(app.api, app.getSessionRepository())
            }

            fun inject(activity: TryDemoActivity) {
                activity.interactor = TryDemoInteractor(app.getSessionRepository())
            }
        }
    }

    object AddCar {
        fun getAddCarComponent() = AddCarComponent(appComponent)

        class AddCarComponent(private val app: AppComponent) {
            fun inject(activity: AddCarActivity) {
                activity.addCarInteractor = AddCarInteractor(app.api, app.getSessionRepository())
            }
        }
    }

    object Main {
        val mainComponent
            get() = MainComponent(appComponent)

        class MainComponent(private val app: AppComponent) {
            fun inject(activity: MenuActivity) {
                activity.sessionRepository = app.getSessionRepository()
            }
        }
    }
}
