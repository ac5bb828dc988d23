/*
 * Robolectric tests that drive the adjuntar activity from launch through document choice, image
 * capture and upload. Each test sets a device id on the shadow TelephonyManager and registers
 * Media as the MediaStore provider. It may then start an AppServer on the uploads folder and wait
 * for the document button to enable. Helpers pick items from AlertDialog lists and feed gallery or
 * camera results back through the shadow activity. Uploads are checked by comparing bytes under
 * uploads/SIM/tipo/. Background answers only reach the UI while the main looper is idled, so every
 * wait polls and idles.
 */
package com.rallaren.rallaren44;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import app.example.AppServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdjuntarTest {
    /**
     * Device id for every test; the assertions expect it as the first field of each visit and as
     * the top folder of stored uploads.
     */
    private static final String SIM = "356938035643809";
    /**
     * JUnit builds a new instance for each test method, so every test gets its own empty upload
     * folder.
     */
    private final Path uploads = Files.createTempDirectory("uploads");
    /**
     * Stays null until launchOnline; tearDown stops it so the next test can start its own.
     */
    private AppServer server;
    /**
     * The provider instance Robolectric registered; tests set and read its file to control what
     * the activity sees.
     */
    private Media media;
    private adjuntar activity;

    /**
     * Exists only to declare the IOException that createTempDirectory in the field initializer can
     * throw.
     */
    public AdjuntarTest() throws IOException {}

    @Before
    public void setUp() {
        // Runs before each launch so the activity reads SIM as the device id; a test may override
        // it before calling launch.
        shadowOf((TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(SIM);
        // Routes the activity's MediaStore queries, file opens and call() requests to Media
        // instead of a real media store.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Tests that never go online leave server null.
        if (server != null) server.stop();
    }

    private Intent launchIntent() {
        // Resolves the manifest's launcher activity; the first test asserts that it is adjuntar,
        // and launch starts with this same intent.
        return getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
    }

    private void launch() {
        // setup() drives the activity through create, start, resume and visible, so views and
        // listeners are live on return.
        activity = Robolectric.buildActivity(adjuntar.class, launchIntent()).setup().get();
    }

    private void launchOnline() throws Exception {
        server = new AppServer(uploads);
        launch();
        // The document button becoming enabled is the sign that the visit request was answered.
        waitFor(() -> activity.findViewById(R.id.btn_documento).isEnabled());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times at 25 ms, about 10 s, idling the main looper each round so
        // callbacks posted from worker threads run; it stops early once done is true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within the limit.
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void choose(int button, String title, String item) {
        click(button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes sure the latest dialog is the one this button opened, not an
        // earlier one.
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        ListView list = dialog.getListView();
        // Clicks every item whose text equals item; if nothing matches, nothing is clicked and
        // later assertions fail instead.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(item)) shadowOf(list).performItemClick(i);
        }
    }

    private void assertShown(int shown, int hidden) {
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        // The upload button must be visible in both capture modes, whichever of the two other
        // buttons is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_subir).getVisibility());
        assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
    }

    private static byte[] image() {
        // An 8x8 image, so a width of 8 on the ImageView identifies this picture.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private void assertImageShown() {
        // An intrinsic width of 8 matches the bitmap from image(), so the picked or captured file
        // was decoded into imageView15.
        assertEquals(8, ((ImageView) activity.findViewById(R.id.imageView15)).getDrawable().getIntrinsicWidth());
    }

    private void upload() throws Exception {
        click(R.id.btn_subir);
        // The progress dialog must be shown at once by the click, before any network answer.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Importando, Por favor espere...", shadowOf(dialog).getMessage().toString());
        // Returns only after the dialog is dismissed, whether the upload succeeded or failed.
        waitFor(() -> !dialog.isShowing());
    }

    private void assertStored(String tipo, File file) throws IOException {
        // The expected path is uploads/SIM/tipo/name: tipo INE with foto.png gives
        // uploads/SIM/INE/foto.png.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(uploads.resolve(SIM + "/" + tipo + "/" + file.getName())));
    }

    private File pickFromGallery(String tipo) throws Exception {
        launchOnline();
        choose(R.id.btn_documento, "TIPO DE DOCUMENTO:", tipo);
        choose(R.id.btn_opcion, "FORMA DE CAPTURA:", "SELECCION ARCHIVO");
        click(R.id.btn_seleccionar);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        // The file is written only after the pick intent is checked; Media then serves it through
        // IMAGE to the activity's result handler.
        media.file = Files.write(uploads.resolve("foto.png"), image()).toFile();
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Media.IMAGE));
        return media.file;
    }

    private void settle(DrawerLayout drawer) {
        // One second of looper time lets the drawer's close animation run; computeScroll then
        // applies the final position so isDrawerOpen reports false.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void launcherStartsAdjuntarLockedUntilTheServerAnswers() throws Exception {
        assertEquals(adjuntar.class.getName(), launchIntent().getComponent().getClassName());
        // A phone without telephony has no device id.
        shadowOf((TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        // No server is started here, so the visit request has nothing to reach.
        launch();
        assertNotNull(activity.getSupportActionBar());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // The test expects the connection failure to end in this message while the document button
        // stays disabled.
        waitFor(() -> text(R.id.textView_msg).equals("Sin conexion"));
        assertFalse(activity.findViewById(R.id.btn_documento).isEnabled());
    }

    @Test
    public void visitIsRegisteredAndEnablesDocumentButton() throws Exception {
        launchOnline();
        // A successful visit leaves the message empty and records exactly one (SIM, FLASH) entry.
        assertEquals("", text(R.id.textView_msg));
        assertEquals(List.of(List.of(SIM, "FLASH")), server.visits);
    }

    @Test
    public void documentTypeThenCaptureMethodShowTheirButtons() throws Exception {
        launchOnline();
        choose(R.id.btn_documento, "TIPO DE DOCUMENTO:", "LICENCIA ESTATAL");
        // Picking a type renames the button to that type and reveals the capture-method button.
        assertEquals("LICENCIA ESTATAL", text(R.id.btn_documento));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_opcion).getVisibility());
        choose(R.id.btn_opcion, "FORMA DE CAPTURA:", "SELECCION ARCHIVO");
        // Switching the capture method swaps which of the select and capture buttons is visible.
        assertShown(R.id.btn_seleccionar, R.id.btn_capturar);
        choose(R.id.btn_opcion, "FORMA DE CAPTURA:", "TOMAR FOTO");
        assertShown(R.id.btn_capturar, R.id.btn_seleccionar);
    }

    @Test
    public void galleryImageIsShownAndUploaded() throws Exception {
        File picked = pickFromGallery("INE");
        assertImageShown();
        upload();
        assertStored("INE", picked);
    }

    @Test
    public void photoIsTakenShownAndUploaded() throws Exception {
        // The camera writes its own file, not one picked before.
        pickFromGallery("COMP. DOMICILIO");
        // Switches the same session from gallery to camera, so a wrong result here would come from
        // the earlier pick.
        choose(R.id.btn_opcion, "FORMA DE CAPTURA:", "TOMAR FOTO");
        click(R.id.btn_capturar);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Only Media.call sets file to a new path, so this proves the activity handed the camera
        // path to the provider before starting the camera.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "imgtmp.jpg"), media.file);
        // The output uri opens through the content resolver into Media.openFile, which writes to
        // media.file, now the camera path.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(image());
        }
        // A camera result carries no data; the photo is read from the output file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertImageShown();
        upload();
        // Stored under the COMP. DOMICILIO folder with the camera file's name.
        assertStored("COMP. DOMICILIO", media.file);
    }

    @Test
    public void uploadWithoutFileOrPhotoSendsNothing() throws Exception {
        launchOnline();
        // Robolectric's decodeFile in onCreate leaves an empty imgtmp.jpg behind; the phone has none.
        new File(Environment.getExternalStorageDirectory(), "imgtmp.jpg").delete();
        choose(R.id.btn_documento, "TIPO DE DOCUMENTO:", "CURP");
        choose(R.id.btn_opcion, "FORMA DE CAPTURA:", "SELECCION ARCHIVO");
        // With nothing picked and no camera file present, the upload stops at a toast for each
        // mode.
        click(R.id.btn_subir);
        assertEquals("SELECCIONE UN ARCHIVO", ShadowToast.getTextOfLatestToast());
        choose(R.id.btn_opcion, "FORMA DE CAPTURA:", "TOMAR FOTO");
        click(R.id.btn_subir);
        assertEquals("NO SE HA CAPTURADO NINGUNA FOTO", ShadowToast.getTextOfLatestToast());
        // No progress dialog means no upload was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void refusedUploadStillClosesTheDialog() throws Exception {
        pickFromGallery("ACTA DE NACIMIENTO");
        // Stopping the server after the pick makes the upload fail while the dialog is still
        // shown.
        server.stop();
        upload();
        // The failure must still dismiss the dialog, which upload() waits for, and show an error
        // toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // An item that the media store holds without a file path.
        click(R.id.btn_seleccionar);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Appending 0 gives a uri other than IMAGE, so Media.query answers with a null DATA path.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(Media.IMAGE + "0")));
        upload();
        // The test expects this failure's message to end in ": 1".
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": 1"));
    }

    @Test
    public void fabShowsTheContact() {
        launch();
        click(R.id.fab);
        // The snackbar is shown through the main looper, so it is idled before reading its text.
        shadowOf(getMainLooper()).idle();
        assertEquals("Tel: (555) 010 00 00\ncontacto@app.example\n", text(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Each row pairs a menu id with the activity class it must start, or with the address an
        // external view must open.
        Object[][] items = {{R.id.nav_inicio, MainActivity.class}, {R.id.nav_flash, flash.class},
                {R.id.nav_cita, agendar.class}, {R.id.nav_adjuntar, adjuntar.class},
                {R.id.nav_mis_documentos, documentos.class}, {R.id.nav_documentos_sct, constancias.class},
                {R.id.nav_examen_1, tramite.class}, {R.id.nav_examen_2, renovacion.class},
                {R.id.nav_examen_3, refrendo.class}, {R.id.nav_emergencias, emergencias.class},
                {R.id.nav_interes, interes.class}, {R.id.nav_contacto, contacto.class},
                {R.id.nav_facebook, "https://www.facebook.com/examplepage/?fref=ts"}};
        for (Object[] item : items) {
            // Opened without animation each round, since settle left it closed.
            drawer.openDrawer(GravityCompat.START, false);
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction((int) item[0], 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (item[1] instanceof String) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(item[1], started.getDataString());
            } else {
                Class<? extends Activity> screen = (Class<? extends Activity>) item[1];
                assertEquals(screen.getName(), started.getComponent().getClassName());
                // adjuntar is not built a second time; every other screen is built from the
                // started intent and must carry its simple class name as its title.
                if (screen != adjuntar.class) {
                    assertEquals(screen.getSimpleName(), Robolectric.buildActivity(screen, started).setup().get().getTitle());
                }
            }
            // Every item must leave the drawer closed.
            settle(drawer);
        }
    }

    @Test
    public void backClosesTheOpenDrawerThenLeaves() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back press only closes the open drawer, so the activity must not finish.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // With the drawer closed, the second back press finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuHandlesSettings() {
        launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The settings item must be reported as handled.
        assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings)));
    }

    /** The phone's media provider, holding one image: the file the camera writes or the gallery offers. */
    public static class Media extends ContentProvider {
        /**
         * The only uri that query maps to a file path; any other uri gets a null DATA value.
         */
        static final Uri IMAGE = Uri.parse("content://media/external/images/media/1");
        /**
         * Set by the test for gallery picks, or by call() when the camera asks for a path;
         * openFile serves it for any uri.
         */
        File file;

        /**
         * Ignores method and extras: records path as the current file and answers with IMAGE under
         * EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            file = new File(path);
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, IMAGE);
            return scanned;
        }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Always one row with only the DATA column; projection, selection and sort order are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[] {uri.equals(IMAGE) ? file.getPath() : null});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed as usual: "w" from a camera write gives write-only, create
            // and truncate, so an old imgtmp.jpg is overwritten.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * onCreate reports success so Robolectric keeps the provider; the type is fixed, and
         * insert, delete and update change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
