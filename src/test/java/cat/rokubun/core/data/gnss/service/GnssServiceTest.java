/*
 * Tests the bound GNSS service through GnssServiceConnection. Opening the connection starts and
 * binds the service. Moving to the background unbinds it, and once unbound the service runs in the
 * foreground with a notification that carries a stop action. Coming back to the front leaves the
 * foreground, and either that stop action or closeService ends the service. Robolectric acts as
 * the system by creating the service and answering bindService with its binder.
 */
package cat.rokubun.core.data.gnss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cat.rokubun.base.R;
import cat.rokubun.core.Singletons;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class GnssServiceTest {

    private Application app;
    private ServiceController<GnssManagerServiceBind> system;
    private GnssManagerServiceBind service;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // Robolectric plays the system: it creates the service and hands its binder to bindService.
        Intent intent = new Intent(app, GnssManagerServiceBind.class);
        // create() runs onCreate, so the service exists before any connection is opened.
        system = Robolectric.buildService(GnssManagerServiceBind.class, intent).create();
        service = system.get();
        // This mapping makes bindService for this component hand back the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GnssManagerServiceBind.class), service.onBind(intent));
    }

    @Test
    public void serviceRunsInTheForegroundWhileUnboundAndStopsFromItsNotification() {
        GnssServiceConnection connection = new GnssServiceConnection(app);
        ShadowService shadow = shadowOf(service);

        assertTrue(connection.openService());
        // Idling lets the queued bind and start callbacks run.
        shadowOf(Looper.getMainLooper()).idle();
        // openService must also start the service explicitly, not only bind it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GnssManagerServiceBind.class.getName(), started.getComponent().getClassName());

        connection.runInBackground();
        // runInBackground unbinds the connection; the controller's unbind then delivers onUnbind
        // to the service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        system.unbind();
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.channel_id), notification.getChannelId());
        // The channel must exist in NotificationManager, or the notification could not be shown on
        // Android O and later.
        assertNotNull(app.getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()));
        assertEquals(R.drawable.wifi_rok7, notification.getSmallIcon().getResId());
        // The first action is the stop button the test triggers at the end.
        Notification.Action stop = notification.actions[0];
        assertEquals(app.getString(R.string.remove_action), stop.title.toString());
        assertEquals(R.drawable.ic_cancel, stop.getIcon().getResId());

        connection.runInFrontend();
        // After rebinding, the service must leave the foreground but keep running.
        system.rebind();
        assertTrue(shadow.isForegroundStopped());
        assertFalse(shadow.isStoppedBySelf());

        // The action's saved intent is delivered to onStartCommand, just as tapping the action
        // would deliver it.
        Intent stopIntent = shadowOf(stop.actionIntent).getSavedIntent();
        system.withIntent(stopIntent).startCommand(0, 1);
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void closeServiceStopsIt() {
        GnssServiceConnection connection = new GnssServiceConnection(app);
        connection.openService();
        shadowOf(Looper.getMainLooper()).idle();
        // closeService alone must make the service stop itself.
        connection.closeService();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void locationTitleHoldsTheDate() {
        String title = GnssManagerServiceBind.getLocationTitle(app);
        assertEquals(app.getString(R.string.location_updated,
                DateFormat.getDateTimeInstance().format(new Date())), title);
        // Checks that the date really fills the placeholder: with an empty argument the string is
        // shorter.
        assertTrue(title.length() > app.getString(R.string.location_updated, "").length());
    }
}
