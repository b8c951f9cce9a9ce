package os.useful.trance.nou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers: record local broadcasts, and run the services the app starts as Android would,
 * each on its own, waiting for an IntentService's worker to finish.
 */
final class TestServices {

    private TestServices() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * LocalBroadcastManager is a process-wide singleton: each test starts with a new one, so that
     * no receiver of an earlier test's services is left.
     */
    static void resetBroadcasts() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Records every local broadcast of the given actions.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, running the main looper, until a broadcast of the action is among those received.
     */
    static Intent await(List<Intent> received, String action) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            sleep();
        }
        fail("No broadcast " + action);
        return null;
    }

    static int count(List<Intent> received, String action) {
        int count = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs one started service for the intent and waits until it has stopped itself.
     */
    static void run(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        ServiceController<? extends Service> controller =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(controller.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                fail("Service did not finish: " + type.getName());
            }
            sleep();
        }
        controller.destroy();
        idle();
    }

    /**
     * Runs every service started so far, and those they start in turn, in order.
     */
    static void runStartedServices() throws ClassNotFoundException {
        idle();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            run(next);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
