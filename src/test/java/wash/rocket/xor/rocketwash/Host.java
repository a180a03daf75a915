package wash.rocket.xor.rocketwash;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import me.rocketwash.client.RocketWashClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import rocketwash.server.StandInServer;

/** What the device does for the app and the tests need: the server, the manifest's providers, waiting. */
public final class Host {
    public static StandInServer server;

    private Host() {
    }

    /** Starts the stand-in server once, points the app at it, and creates the manifest's providers. */
    public static Context boot() throws Exception {
        if (server == null) server = StandInServer.start(0);
        RocketWashClient.setBaseUrl(server.baseUrl());
        Context context = RuntimeEnvironment.getApplication();
        // A device names the app's process after its package; WorkManager checks it before it runs work.
        context.getApplicationInfo().processName = context.getPackageName();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
        return context;
    }

    /** Runs the main looper until the condition holds, for network answers, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
