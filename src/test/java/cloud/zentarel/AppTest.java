/*
 * Runs the app under Robolectric against a local HTTP server at the URL in the
 * cloud.zentarel.donar system property and an in-memory contacts provider. Screens are driven by
 * clicks, and the tests check the views, the stored data file, the server's answers and the
 * contact rows. Each test first seeds its state (contacts, server entries, the stored email and
 * slot 3), then starts MainActivity and advances the main looper so posted work runs. setUp starts
 * a fresh server for each test and tearDown stops it.
 */
package cloud.zentarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cloud.zentarel.stubs.ContactesProvider;
import cloud.zentarel.stubs.ServidorCopies;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Base URL of the server. setUp reuses its port to bind the local server, and get() builds
     * requests from it.
     */
    static final String DONAR = System.getProperty("cloud.zentarel.donar");
    static final String EMAIL = "anna@example.com";
    ServidorCopies servidor;
    Application app;

    @Before
    public void setUp() throws Exception {
        // The background part of each AsyncTask then runs inline on the calling thread.
        // onPostExecute is still posted, so the tests must idle the looper to see results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        servidor = new ServidorCopies(URI.create(DONAR).getPort());
        // Registers the in-memory contacts provider under the contacts authority, so both the
        // app's and the test's queries reach it.
        Robolectric.setupContentProvider(ContactesProvider.class, ContactsContract.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        // ACCESS_NOTIFICATION_POLICY is a normal permission, which Android grants at install
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    @Test
    public void startShowsSaveScreenWithButtonsAndAd() {
        // "1" in slot 3 marks that nothing has been saved yet, and with it Restore is expected to
        // be hidden.
        guarda(EMAIL, "1");
        View save = fragment(start()).getView();
        assertEquals(View.VISIBLE, save.findViewById(R.id.btnSave).getVisibility());
        assertEquals(View.INVISIBLE, save.findViewById(R.id.btnRestore).getVisibility());
        LinearLayout anunci = save.findViewById(R.id.native_ad_container2);
        // The first child of the ad container is expected to be a text view reading "Ad".
        assertEquals("Ad", ((TextView) anunci.getChildAt(0)).getText().toString());
    }

    @Test
    public void emailScreenRefusesEmptyAndStoresEmail() {
        MainActivity main = start();
        // With no stored email, startup is expected to open EmailActivity for a result.
        ShadowActivity.IntentForResult obert = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EmailActivity.class.getName(), obert.intent.getComponent().getClassName());
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class, obert.intent).setup().get();
        EditText camp = email.findViewById(R.id.editEmail);
        // A click with the field empty must set an error and keep the activity open.
        email.findViewById(R.id.btnOk).performClick();
        assertNotNull(camp.getError());
        assertFalse(email.isFinishing());

        camp.setText(EMAIL);
        email.findViewById(R.id.btnOk).performClick();
        assertTrue(email.isFinishing());
        // The result is passed back to MainActivity by hand, because Robolectric does not route it
        // between the two activities.
        shadowOf(main).receiveResult(obert.intent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        // Data[0] is read back from the file to confirm the email was persisted.
        assertEquals(EMAIL, dades().Data[0]);
        assertEquals(View.INVISIBLE, fragment(main).getView().findViewById(R.id.btnRestore).getVisibility());
    }

    @Test
    public void floatingButtonsShareLinkAndOpenFacebook() {
        guarda(EMAIL, "1");
        MainActivity main = start();
        fragment(main).getView().findViewById(R.id.fabcompartir).performClick();
        Intent compartir = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertEquals("text/plain", compartir.getType());
        assertEquals("https://play.google.com/store/apps/details?id=cloud.zentarel",
                compartir.getStringExtra(Intent.EXTRA_TEXT));

        fragment(main).getView().findViewById(R.id.fab).performClick();
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("fb://page/000000000000000", facebook.getDataString());
    }

    @Test
    public void saveSendsAllContactsInBlocks() throws Exception {
        // Forty contacts. The test then expects all 40 on the server, however the upload is split.
        for (int i = 0; i < 40; i++) afegeixContacte("Contacte " + i, "600000" + i);
        guarda(EMAIL, "1");
        MainActivity main = start();
        desa(main);
        assertEquals(40, new JSONArray(get("recupera_contacts2.php?email=" + EMAIL)).length());
        assertEquals(app.getString(R.string.InfoDesat_correcte), estat(main));
        assertEquals(View.VISIBLE, fragment(main).getView().findViewById(R.id.btnRestore).getVisibility());
        // After a successful save, slot 3 changes from "1" to "0".
        assertEquals("0", dades().Data[3]);
    }

    @Test
    public void saveWithoutNetworkSendsNothing() throws Exception {
        afegeixContacte("Anna", "111");
        guarda(EMAIL, "1");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the save is expected to stop before any request. The server's
        // empty list confirms that nothing arrived.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = start();
        desa(main);
        assertEquals(app.getString(R.string.InfoNotOnline), estat(main));
        assertEquals("[]", get("recupera_contacts2.php?email=" + EMAIL));
    }

    @Test
    public void saveWithServerDownShowsServerError() throws Exception {
        afegeixContacte("Anna", "111");
        guarda(EMAIL, "1");
        // The server is stopped before startup, so the first save fails with the server error
        // text.
        servidor.stop();
        MainActivity main = start();
        desa(main);
        assertEquals(app.getString(R.string.error_servidor), estat(main));

        // after an earlier backup, the failed delete stops the save: nothing is uploaded once the server is back
        guarda(EMAIL, "0");
        main = start();
        fragment(main).getView().findViewById(R.id.btnSave).performClick();
        // The server comes back after the click but before the looper advances, so any request
        // made during the next three seconds would reach it.
        servidor = new ServidorCopies(URI.create(DONAR).getPort());
        tick(3);
        assertEquals(app.getString(R.string.error_servidor), estat(main));
        assertEquals("[]", get("recupera_contacts2.php?email=" + EMAIL));
    }

    @Test
    public void restoreUnpaidListsServerContacts() throws Exception {
        get("insertar_contacts3.php?name0=Anna&phone0=111&name1=Pere&phone1=222&email=" + EMAIL + "&progress=2&nbd=0");
        guarda(EMAIL, "0");
        MainActivity main = start();
        // obreLlista clicks Restore, which is expected to replace the save screen with
        // LlistaFragment.
        ListView llista = obreLlista(main).getView().findViewById(R.id.llistaContactes);
        assertEquals(2, llista.getAdapter().getCount());
        // Rows are the name and the phone joined by a newline, as LlistaFragment builds them.
        assertEquals("Anna\n111", llista.getAdapter().getItem(0));
    }

    @Test
    public void listShowsServerErrorWithoutConnection() {
        guarda(EMAIL, "0");
        // With the server down the list fetch fails, so the info text shows the server error.
        servidor.stop();
        TextView info = obreLlista(start()).getView().findViewById(R.id.infLlista);
        assertEquals(app.getString(R.string.error_servidor), info.getText().toString());
    }

    @Test
    public void listButtonRestoresAtMost101() throws Exception {
        StringBuilder bloc = new StringBuilder();
        // Builds name0=C0&phone0=70& and so on up to index 104, giving 105 pairs in one request.
        for (int i = 0; i < 105; i++) bloc.append("name").append(i).append("=C").append(i).append("&phone").append(i).append("=7").append(i).append('&');
        get("insertar_contacts3.php?" + bloc + "email=" + EMAIL + "&progress=105&nbd=0");
        guarda(EMAIL, "0");
        MainActivity main = start();
        obreLlista(main).getView().findViewById(R.id.btnRecupera100).performClick();
        tick(2);
        // Of the 105 stored contacts, only 101 phone rows are expected on the device, with every
        // managed cursor closed.
        assertEquals(101, telefons());
        assertEquals(0, cursorsOberts(main));
    }

    @Test
    public void grantedWritePermissionRestoresMissingContactsThenAsksRating() throws Exception {
        afegeixContacte("Anna", "111");
        get("insertar_contacts3.php?name0=Anna&phone0=111&name1=Pere&phone1=222&email=" + EMAIL + "&progress=2&nbd=0");
        guarda(EMAIL, "0");
        // WRITE_CONTACTS is withheld so that startup asks for it. The test then grants it and
        // replays the permission callback.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        MainActivity main = start();
        class_save abans = fragment(main);
        ShadowActivity.PermissionsRequest peticio = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CONTACTS, peticio.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        main.onRequestPermissionsResult(peticio.requestCode, peticio.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        tick(2);
        // A new class_save instance is expected to replace the first one after the grant.
        assertNotSame(abans, fragment(main));
        // Anna is already on the device, so only Pere should be added, which makes two phone rows.
        assertEquals(2, telefons());
        assertEquals(0, cursorsOberts(main));
        AlertDialog dialeg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialeg.isShowing());
        // Once the restore ends, the rating dialog is expected to show.
        assertEquals(app.getString(R.string.Titol_cinc_estrelles), shadowOf(dialeg).getTitle().toString());
    }

    @Test
    public void userLookupSetsNbdOrReportsUnknownEmail() throws Exception {
        get("insertar_contacts3.php?name0=Pere&phone0=222&email=pere@example.com&progress=1&nbd=0");
        get("insertar_contacts3.php?name0=Anna&phone0=111&email=" + EMAIL + "&progress=1&nbd=0");
        guarda(EMAIL, "0");
        assertEquals(2, fragment(start()).nbd);

        // An email with nothing on the server is expected to produce the InfoSenyaIncorrecta
        // message.
        guarda("nou@example.com", "0");
        MainActivity main = start();
        tick(1);
        assertEquals(app.getString(R.string.InfoSenyaIncorrecta), estat(main));
    }

    @Test
    public void recIntentsReadsServerCount() throws Exception {
        get("recupera_contacts2.php?email=" + EMAIL);
        get("recupera_contacts2.php?email=" + EMAIL);
        guarda(EMAIL, "1");
        class_save f = fragment(start());
        f.Rec_intents();
        assertEquals(2, f.nIntents);
    }

    /**
     * Builds and resumes MainActivity, then runs everything queued on the main looper so startup
     * work finishes.
     */
    MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    class_save fragment(MainActivity main) {
        return (class_save) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns whatever fragment then sits in the container. Any fragment other than LlistaFragment
     * throws ClassCastException.
     */
    LlistaFragment obreLlista(MainActivity main) {
        fragment(main).getView().findViewById(R.id.btnRestore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (LlistaFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Clicks Save and then gives the save three simulated seconds to finish.
     */
    void desa(MainActivity main) {
        fragment(main).getView().findViewById(R.id.btnSave).performClick();
        tick(3);
    }

    /**
     * Advances the paused main looper by n simulated seconds, one at a time, running the delayed
     * posts that fall due.
     */
    void tick(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // the cursors that the activity manages and that are still open
    long cursorsOberts(MainActivity main) {
        return shadowOf(main).getManagedCursors().stream().filter(c -> !c.isClosed()).count();
    }

    String estat(MainActivity main) {
        return ((TextView) fragment(main).getView().findViewById(R.id.infEstat)).getText().toString();
    }

    /**
     * Overwrites the data file with the defaults, except for the email and slot 3, so each test
     * starts from a known file.
     */
    void guarda(String email, String senseDesar) {
        Dades_App dades = new Dades_App();
        dades.Data[0] = email;
        dades.Data[3] = senseDesar;
        new utils().Guarda_JSON(app, dades);
    }

    Dades_App dades() {
        Dades_App dades = new Dades_App();
        // Fails the test unless the whole file reads back.
        assertEquals(R.string.ResultOk, new utils().Llig_JSON(app, dades));
        return dades;
    }

    /**
     * Inserts one raw contact with a structured-name row and a phone row. values is reused without
     * clearing after the name insert, so the phone row keeps the same RAW_CONTACT_ID.
     */
    void afegeixContacte(String name, String phone) {
        ContentResolver cr = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, phone);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Counts the data rows of the phone mimetype across all contacts.
     */
    int telefons() {
        try (Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Phone.NUMBER},
                ContactsContract.Data.MIMETYPE + "=?", new String[]{Phone.CONTENT_ITEM_TYPE}, null)) {
            return c.getCount();
        }
    }

    /**
     * Sends a GET to the server and decodes the body as ISO-8859-1, the same charset
     * LlistaFragment reads with.
     */
    static String get(String script) throws Exception {
        try (InputStream in = new URL(DONAR + "/" + script).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("ISO-8859-1");
        }
    }
}
