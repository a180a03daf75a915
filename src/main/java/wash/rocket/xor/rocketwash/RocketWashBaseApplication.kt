/*
 * Runs once at process start to set up crash reporting, the dependency component, push
 * notifications and, only when Constants.isAggregator() is true, analytics, then logs out any
 * stored session once per stored flag. The steps run in a fixed order: the component must exist
 * before clearSessionOnce reads it. The push player id is saved in Constants and sent to the
 * server at startup, and again from a subscription observer whenever it changes.
 */
package wash.rocket.xor.rocketwash

import android.app.Application
import android.os.Build

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.onesignal.OneSignal
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

import io.fabric.sdk.android.Fabric

import wash.rocket.xor.rocketwash.di.ComponentProvider
import wash.rocket.xor.rocketwash.extentions.log_e
import wash.rocket.xor.rocketwash.extentions.tag
import wash.rocket.xor.rocketwash.util.Constants
import wash.rocket.xor.rocketwash.util.notification.token.NotificationPlayerIdHandler

open class RocketWashBaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initFabric()
        // Must run before clearSessionOnce, which reads ComponentProvider.appComponent and would
        // fail if the component were not built yet.
        ComponentProvider.init(this)
        initOneSignal()
        if (Constants.isAggregator()) {
            initAppMetrica()
        }
        // Kept last so the session repository is already available.
        clearSessionOnce()
    }

    private fun initFabric() {
        val crashlyticsKit = Crashlytics.Builder()
            .core(CrashlyticsCore.Builder().disabled(false).build())
            .build()
        Fabric.with(this, crashlyticsKit)
    }

    private fun initAppMetrica() {
        // Creating an extended library configuration.
        val config = YandexMetricaConfig
            .newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(applicationContext, config)
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this)
    }

    private fun initOneSignal() {

        val notificationPlayerIdHandler = NotificationPlayerIdHandler()
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.NONE, OneSignal.LOG_LEVEL.NONE)
        OneSignal.setAppId(Constants.getOnesignalAppId())
        OneSignal.initWithContext(this)
        OneSignal.setLocationShared(false)

        // Registering user player id on server (first time)
        val playerId = OneSignal.getDeviceState()?.userId
        Constants.setOnesignalPlayerId(playerId)
        notificationPlayerIdHandler.registerPlayerIdOnServer(playerId)

        // Registering user player id on server (when changed)
        OneSignal.addSubscriptionObserver { stateChange ->
            with(stateChange.to.userId) {
                Constants.setOnesignalPlayerId(this)
                notificationPlayerIdHandler.registerPlayerIdOnServer(this)
            }
        }

        OneSignal.sendTag("debug", false.toString())
        log_e("Device: ${Build.MODEL}")
        OneSignal.sendTag("device", Build.MODEL)
    }

    private fun clearSessionOnce() {
        val sessionRepository = ComponentProvider.appComponent.getSessionRepository()
        // The key is built from tag(), so a different tag value produces a new key and triggers
        // one more logout.
        val key = "${this.tag()}_key_session_cleared"
        // On the first launch the read falls back to false, so logout runs and true is stored;
        // later launches read true and skip the logout.
        sessionRepository.getBoolean(key, false).apply {
            if (!this) {
                sessionRepository.logout()
                sessionRepository.putBoolean(key, true)
            }
        }
    }
}
