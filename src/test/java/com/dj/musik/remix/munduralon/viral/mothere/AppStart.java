/*
 * Runs the two launcher activities under Robolectric and prints what they show, feeding their
 * services by hand. Both service bindings are registered before any activity is built, so the
 * screens' bind calls during setup reach real instances. After each screen is set up,
 * runStartedServices hands the intents that screen started to the same instances and idles the
 * main looper so their answers reach the screen. The static services map and bindIntents list are
 * shared by every helper. One service object per class serves both bound and started use.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher screens under Robolectric as Android would and prints what each one
 * shows. Not part of the test run: `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The player binding is keyed by this action plus component, so the screen's bind intent
        // has to carry the same action to find it.
        bind(app, new Intent("com.dj.musik.remix.munduralon.viral.mothere.audio.action.START", null, app, AudioService.class));
        bind(app, new Intent(app, AudioCacheService.class));

        // setup() runs create, start, postCreate, resume and visible, so the screen has already
        // bound and started its services when this returns.
        Activity audio = Robolectric.buildActivity(Audio617798.class).setup().get();
        // Started intents are only queued by Robolectric; nothing runs them until this call passes
        // them on.
        runStartedServices(app);
        System.out.println("== Audio617798 ==");
        System.out.println("title: " + ((Toolbar) audio.findViewById(R.id.toolbar)).getTitle());
        // printRows lays the list out itself, because a list that has never been laid out reports
        // no child rows.
        printRows((RecyclerView) audio.findViewById(R.id.recycler));
        System.out.println("track: " + text(audio, R.id.track_title) + "  " + text(audio, R.id.time_current) + " / " + text(audio, R.id.time_total));

        Activity gallery = Robolectric.buildActivity(Gallery225031.class).setup().get();
        runStartedServices(app);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        System.out.println("== Gallery225031 ==");
        System.out.println("title: " + ((Toolbar) gallery.findViewById(R.id.toolbar)).getTitle());
        // Only the adapter's count is printed here, since the grid is never measured or laid out.
        System.out.println("photos: " + grid.getAdapter().getItemCount());
    }

    /**
     * Keyed by class name so that bind and runStartedServices, which both go through service(),
     * always reach the same instance of a class.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Remembered so runStartedServices can skip the copies of these intents that appear among the
     * started ones.
     */
    private static final List<Intent> bindIntents = new ArrayList<>();

    private static Service service(Class<? extends Service> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return service;
    }

    /** Binding with this intent connects to the one instance of its service. */
    private static void bind(Application app, Intent intent) throws Exception {
        // The intent must name a component. Its class is loaded reflectively, and getComponent()
        // being null would fail here.
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        bindIntents.add(intent);
        // The binder comes from calling onBind on the shared instance. Robolectric then returns
        // that binder to any bind with an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Hands each intent the screen started to its service and waits for the answers. */
    private static void runStartedServices(Application app) throws Exception {
        // There are 20 rounds, and each takes at most one started intent. An empty round sleeps
        // 100 ms and a handled one 300 ms, so the loop gives background work a few seconds at
        // most, about 6 s if every round handles an intent.
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(100);
                continue;
            }
            // Robolectric lists a binding's intent among the started ones; Android starts nothing.
            if (isBindIntent(intent))
                continue;
            // The round number doubles as the start id.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, round);
            Thread.sleep(300);
        }
        // A last idle delivers whatever the services posted during the final sleep.
        ShadowLooper.idleMainLooper();
    }

    private static boolean isBindIntent(Intent intent) {
        // filterEquals compares action, data, type, component and categories but not extras.
        for (Intent bindIntent : bindIntents)
            if (bindIntent.filterEquals(intent))
                return true;
        return false;
    }

    private static void printRows(RecyclerView list) {
        // An exact 1080 x 1920 measure followed by layout makes the list create as many rows as
        // fit. Without it, getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
    }

    /**
     * Collects text depth first and joins pieces with " | ". The separator is skipped while
     * nothing has been collected yet. Children "", "B" give "B", while "A", "", "B" give "A |  |
     * B".
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(out.length() > 0 ? " | " : "").append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView in the activity. Otherwise the cast or the call fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
