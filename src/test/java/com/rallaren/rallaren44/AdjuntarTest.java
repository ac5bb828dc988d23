package com.rallaren.rallaren44;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.widget.*;

import app.example.AppServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdjuntarTest {
    private static final String SIM = "356938035643809";
    private final Path uploads = Files.createTempDirectory("uploads");
    private AppServer server;
    private adjuntar activity;

    public AdjuntarTest() throws IOException {}

    @Before
    public void setUp() {
        shadowOf((TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(SIM);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private Intent launchIntent() {
        return getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
    }

    private void launch() {
        activity = Robolectric.buildActivity(adjuntar.class, launchIntent()).setup().get();
    }

    private void launchOnline() throws Exception {
        server = new AppServer(uploads);
        launch();
        waitFor(() -> activity.findViewById(R.id.btn_documento).isEnabled());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherStartsAdjuntarLockedUntilTheServerAnswers() throws Exception {
        assertEquals(adjuntar.class.getName(), launchIntent().getComponent().getClassName());
        launch();
        assertNotNull(activity.getSupportActionBar());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        waitFor(() -> text(R.id.textView_msg).equals("Sin conexion"));
        assertFalse(activity.findViewById(R.id.btn_documento).isEnabled());
    }

    @Test
    public void visitIsRegisteredAndEnablesDocumentButton() throws Exception {
        launchOnline();
        assertEquals("", text(R.id.textView_msg));
        assertEquals(List.of(List.of(SIM, "FLASH")), server.visits);
    }
}
