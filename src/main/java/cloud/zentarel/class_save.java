/*
 * Backs up the device's phone contacts to a remote HTTP service and restores them, with a polling
 * countdown timer driving each step. Button handlers and lifecycle callbacks start AsyncTasks that
 * talk to the service. These tasks leave status text, a busy flag, a success flag and a state code
 * in fragment fields. MyCount's onTick copies that text to the screen, disables the buttons while
 * a task runs and, once it has ended, reads the state code to start the next step. A save first
 * clears the stored copy and, only after that reports success, uploads the phone list in batches;
 * a restore downloads a JSON array and inserts numbers not yet on the device. Settings held in a
 * Dades_App array are read and written through utils, and Facebook ads with a Unity Ads fallback
 * are shown after saves and restores.
 */
package cloud.zentarel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cloud.zentarel.util.IabHelper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Unity listener itself, but MostraUnityAds registers a separate anonymous listener
 * whose ready callback goes to DisplayInterstitialAd; the ready callback in this class starts a
 * Facebook interstitial instead.
 */
public class class_save extends Fragment implements  IUnityAdsListener {
    TextView tv;
    TextView  WindowEmail;
    /**
     * State codes kept in nEstat. Tasks set them in onPreExecute, and MyCount.onTick reads them
     * between tasks to pick the next step; ESTAT_ESPERANT, ESTAT_COMPROVANT and ESTAT_NONE start
     * nothing.
     */
    static final int ESTAT_ESBORRANT = 0;
    static final int ESTAT_DESANT = 1;
    static final int ESTAT_RECUPERANT = 2;
    static final int ESTAT_COMPROVANT = 3;
    static final int ESTAT_ESPERANT = 4;
    static final int ESTAT_RECUPERA_100 =5;
    static final int ESTAT_RECUPERA_PAGO =6;
    static final int ESTAT_NONE =7;
    static final String ID_PRODUCTE = "anual";
    private Button BDesar, BRecuperar;
    View rootView;
    /**
     * Settings array loaded and saved through utils: slot 0 is sent as the email parameter and "0"
     * there sends the user to EmailActivity, slot 3 equal to "1" hides Restore and skips the
     * server delete, slot 4 is trimmed and sent as nbd, and slots 7 and 8 pick the dialog shown
     * after a restore.
     */
    Dades_App Dades;
    utils util;
    int result;
    /**
     * Polling timer; onActivityResult cancels the old one before making a new one, and onDestroy,
     * the restore button and the permission flow cancel it so this fragment stops driving steps.
     */
    MyCount counter;
    int nIntents;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Base address of the backup service; each request appends a PHP script path and a GET query
     * string to it, and a JVM system property of the same name can override the default.
     */
    private static final String donar = System.getProperty("cloud.zentarel.donar", "https://backup-service.example/easy_backup_contacts");
    /**
     * Status text written by the tasks, by isOnline and by the timer, and copied to the status
     * view on each tick; it is how background work reports progress and errors to the screen.
     */
    String sInfo = "";
    int num_contactes = 0;
    /**
     * isOk tells whether the last task finished its work. enExecucio is true from a task's
     * onPreExecute until it ends (Rec_contactes_server_100 clears it inside its background work),
     * and while it is true each tick disables both buttons and skips the state switch.
     */
    boolean isOk, enExecucio;
    int nNumContacts = 0;
    int nCount = 0;
    /**
     * Holds the account id parsed by id_user, or 9 when the service replies with MAL; it is passed
     * to LlistaFragment and put into the link built by PreguntaObrirWeb.
     */
    int nbd = 0; // id_user dins MyCount
    /**
     * Starts at ESTAT_NONE, so the timer starts nothing until a task or the permission flow sets
     * another state; a new instance made in onRequestPermissionsResult gets ESTAT_RECUPERA_PAGO
     * before it is shown.
     */
    int nEstat = ESTAT_NONE;
    /**
     * Shared counter: during upload it is the number of pairs in the current batch, during restore
     * it is the index of the last array entry handled.
     */
    int progress;
    /**
     * Set by onDestroy and cleared when a task starts; the upload checks it after each batch so a
     * destroyed fragment stops sending.
     */
    boolean bSortir = false;
    private boolean bIntersinstitial = false;
    public IabHelper mHelper;
    boolean bComprat = false;
    boolean bOferta = true;
    private AdRequest adRequestI;
    private InterstitialAd interstitial;
    private AdView mAdView;

    /**
     * Stores the section number as a fragment argument so it is kept when the fragment is
     * recreated.
     */
    public static class_save newInstance(int sectionNumber) {
        class_save fragment = new class_save();

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the screen, asks for permissions, wires the buttons and loads the settings. The
     * polling timer starts here only when the settings load and slot 0 is not "0"; otherwise
     * EmailActivity opens and onActivityResult starts the timer after it returns.
     */
    @SuppressLint("RestrictedApi")
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("onCreateView", "Comença ..." );
        rootView = inflater.inflate(R.layout.save, container, false);
        super.onCreate(savedInstanceState);
        // Initializes the Unity Ads SDK with the game id and test flag fields so that
        // MostraUnityAds can later load its placement.
        UnityAds.initialize(this.getActivity(), unityGameID, testMode);
        if (ContextCompat.checkSelfPermission(this.getContext().getApplicationContext(),
                Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY},
                    112);

        }

        NotificationManager mNotifyMgr =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        /****** Cancel message notification *****/
        try{
            // When the fragment is opened from a notification, the notification id comes in the
            // activity's intent extras and that notification is dismissed; with no extras the
            // lookup throws and the empty catch ignores it.
            int mNotificationId = getActivity().getIntent().getExtras().getInt("notificationID");
            mNotifyMgr.cancel(mNotificationId);
        } catch(Exception e) {
        }

        tv = (TextView) rootView.findViewById(R.id.infEstat);
        WindowEmail = (TextView) rootView.findViewById(R.id.TxtEmail);
        // Tapping the email text reopens EmailActivity; when it returns, onActivityResult reloads
        // the settings.
        WindowEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(getActivity(), EmailActivity.class);
                startActivityForResult(i, 1);

            } // onClikc
        }); // OnClickListener
        BDesar = (Button) rootView.findViewById(R.id.btnSave);
        BDesar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save needs read access to contacts; without it only the permission request is
                // made and no save starts on this tap.
                if (ContextCompat.checkSelfPermission(getContext().getApplicationContext(),
                        Manifest.permission.READ_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_CONTACTS},
                            111);
                }else{
                    BtnDesar_Onclick();
                }

            }
        });

        BRecuperar = (Button) rootView.findViewById(R.id.btnRestore);
        BRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With bComprat false, restore goes through LlistaFragment, which gets the email
                // and nbd as a query string plus the account id and the service address; otherwise
                // the restore task runs directly from here.
                if (!bComprat) {
                    // The email is URI-encoded, and nbd comes from slot 4 with surrounding spaces
                    // trimmed.
                    String mDataString = "email=" +	Uri.encode(Dades.Data[0]) ;
                    mDataString =  mDataString + "&nbd=" + Dades.Data[4].trim();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Create new fragment and transaction
                    LlistaFragment newFragment = LlistaFragment.newInstance(mDataString);
                    newFragment.nbd = nbd;
                    newFragment.dir = donar;
                    // Replace whatever is in the fragment_container view with this fragment,
                    // and add the transaction to the back stack
                    transaction.add(R.id.container, newFragment, "myFragmentTag");
                    transaction.addToBackStack("myFragmentTag");
                    // The timer is cancelled after the commit so this fragment stops polling and
                    // starting steps while the list is shown.
                    transaction.replace(R.id.container, newFragment).commit();
                    if (counter != null) counter.cancel();
                } else  BtnRecuperar_Onclick();
            } // onClikc
        }); // OnClickListener

        /*** Botó feisbuk ***/
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the Facebook app's page URI first; if no app handles it, startActivity
                // throws and the same page is opened as a web URL instead.
                try {
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+ "000000000000000"));

                    startActivity(facebookIntent);

                }catch (Exception e) {
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/"+ "000000000000000"));
                    startActivity(facebookIntent);

                }
            }
        });

        /*** Botó compartir  ***/
        fab = (FloatingActionButton) rootView.findViewById(R.id.fabcompartir);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               btnCompartir();
            }
        });

        util = new utils();
        Dades  = new Dades_App();
        // Llig_JSON returns a string resource id. Any result other than ResultOk, or slot 0 equal
        // to "0", is treated like missing settings, and EmailActivity is opened to collect them.
        if ((util.Llig_JSON(getActivity(),Dades) != R.string.ResultOk) ||
                (Dades.Data[0].equals("0"))) {
            Intent i = new Intent(getActivity(), EmailActivity.class);
            startActivityForResult(i, 1);
        }
        else{

            // Slot 3 equal to "1" hides Restore; otherwise Restore is shown and id_user fetches
            // the account id into nbd.
            if (Dades.Data[3].equals("1"))
                BRecuperar.setVisibility(View.INVISIBLE);
            else{
                BRecuperar.setVisibility(View.VISIBLE);
                id_user();
            }
            // Runs for 5,000,000 ms, about 83 minutes, ticking once a second; each tick refreshes
            // the status text and may start the next step.
            counter = new MyCount(5000000, 1000);
            counter.start();
        }

        // These requests go through the fragment, so their results arrive in this class's
        // onRequestPermissionsResult under codes 111 for read and 112 for write.
        if ( getActivity().checkSelfPermission( Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED ) {
            this.requestPermissions( new String[]{ Manifest.permission.READ_CONTACTS },111 );
            Log.d("setOnClickListener", "request read permission");

        }
        if ( getActivity().checkSelfPermission( Manifest.permission.WRITE_CONTACTS ) != PackageManager.PERMISSION_GRANTED ) {
            this.requestPermissions( new String[]{Manifest.permission.WRITE_CONTACTS },112 );
            Log.d("setOnClickListener", "request write permission");

        }
        // Starts loading the native banner; the view is filled later, when the ad arrives.
        MostraAnunciFaceBanner();

        return rootView;
    }
    public void onStart() {
        super.onStart();

    }
    /**
     * A granted read (111) while write is already held, or a granted write (112), replaces this
     * fragment with a fresh one in state ESTAT_RECUPERA_PAGO, whose timer then starts a restore;
     * denials are only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    /*** Write permision about Contacts ***/
                    if ( getActivity().checkSelfPermission( Manifest.permission.WRITE_CONTACTS ) == PackageManager.PERMISSION_GRANTED){
                        // Stops this fragment's polling before it is replaced so its ticks no
                        // longer start steps.
                        if (counter != null) counter.cancel();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // Create new fragment and transaction
                        class_save newFragment = newInstance(1);
                        newFragment.nEstat = ESTAT_RECUPERA_PAGO;
                        // Replace whatever is in the fragment_container view with this fragment
                        transaction.replace(R.id.container, newFragment).commit();
                    }
                    else{
                        // Read was granted but write is still missing, so write is requested
                        // through the activity.
                        getActivity().requestPermissions( new String[]{ Manifest.permission.WRITE_CONTACTS },112 );
                        Log.d("onRequestPermissionsResult", "request read permission");
                    }
                }
                else {
                    Log.d("onRequestPermissionsResult", "permission read denied");
                }

                return;
            }
            case 112: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Create new fragment and transaction
                    class_save newFragment = newInstance(1);
                    newFragment.nEstat = ESTAT_RECUPERA_PAGO;
                    // Replace whatever is in the fragment_container view with this fragment
                    transaction.replace(R.id.container, newFragment).commit();
                }
                else {
                    Log.d("onRequestPermissionsResult", "permission write denied");
                }

                return;
            }
        }
    }
    /**
     * Called when EmailActivity returns, whatever the request or result code. Settings are read
     * again and, if still unusable, EmailActivity is opened again, so the screen keeps asking
     * until valid settings exist.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int result = util.Llig_JSON(getActivity(),Dades);

        Log.d("onActivityResult", Dades.Data[3] );

        if ((result != R.string.ResultOk)||(Dades.Data[0].equals("0"))) {
            Intent i = new Intent(getActivity(), EmailActivity.class);
            startActivityForResult(i, 1);
        }
        else{

            if (Dades.Data[3].equals("1"))
                BRecuperar.setVisibility(View.INVISIBLE);
            else{
                BRecuperar.setVisibility(View.VISIBLE);
                id_user();
            }
            if (counter != null) counter.cancel();
            // The previous timer is cancelled first so the old one stops ticking; this one ticks
            // every 500 ms.
            counter = new MyCount(5000000, 500);
            counter.start();

        }
    }

        @Override
    public void onPause() {
          super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (counter != null)
            counter.cancel();
        // Lets a running upload stop after its current batch; the background tasks themselves are
        // left running.
        bSortir = true;
    }
    //******************** Botó Desar ***********************************
    private void BtnDesar_Onclick() {

        // Save is the first link of a chain: record today's day of month in slot 2 and save the
        // settings, then start the server delete; the timer starts the upload once the delete
        // reports success.
        try {
           if (!isOnline()){
               sInfo  =  getString (R.string.InfoNotOnline);
               return;
           }
            int nDay;
            nDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            Dades.Data[2]=""+ nDay;
            result = util.Guarda_JSON(getActivity(),Dades);
            //
            // Esborra la base de dades
            Esborra_contactes_server();
        } catch (Exception e) {
            Log.e("BtnDesar_Onclick", e.toString());
            sInfo = getString(R.string.InfoDesat_incorrecte);
        }

    }

    /**
     * Returns true only for an active network that is both available and connected; on false it
     * also leaves the offline message in sInfo for the timer to show.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        sInfo  =  getString (R.string.InfoNotOnline);
        return false;
    }
    /**
     * Shares the store link as plain text with any app that accepts ACTION_SEND.
     */
    public void btnCompartir() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String Info = "https://play.google.com/store/apps/details?id=cloud.zentarel"  ;
        intent.putExtra(Intent.EXTRA_TEXT, Info);
        intent.setType("text/plain");
        startActivity(intent);

    }
    //------  Puja els telèfons del dispositiu al servidor, en blocs
    public void Desa_contactes_server() {

        // Uploads every phone row in batches. onPreExecute sets ESTAT_DESANT so that, after the
        // task ends, the timer records the outcome.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                Log.d("Desa_contactes_server", "onPreExecute()");

                // Clears the stop and success flags left by an earlier task so this run reports
                // its own outcome.
                bSortir = false;
                isOk = false;
                enExecucio = true;
                sInfo = getString(R.string.InfoDesant);
                nEstat = ESTAT_DESANT;

            }

            @Override
            protected Void doInBackground(Void... voids) {

                Cursor phones = null;
                try {

                        Log.d("doInBackground", "nbd ->"  + Dades.Data[4]);
                        // Reads phone rows (name, number, type) from the contacts Data table,
                        // leaving out rows without a number, sorted by display name; a contact
                        // with several numbers gives several rows.
                        phones = getActivity().getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI,
                                new String[]{
                                    ContactsContract.Data._ID,
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.TYPE },
                                ContactsContract.Data.MIMETYPE + "='" +
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND "+
                                ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL",
                                null,
                                ContactsContract.Contacts.DISPLAY_NAME+" ASC");

                    // The row count goes into slot 1 and is saved before anything is sent, so it
                    // counts the phones found, not those uploaded.
                    Dades.Data[1] = ""+phones.getCount();
                    result = util.Guarda_JSON(getActivity(),Dades);
                    Log.e("BrnDesar_Onclick", "Files ->" + Dades.Data[1]);
                    sInfo = "Check password and number phone";
                    num_contactes = phones.getCount();
                    String mDataString ="";
                    String mDades = "";

                    sInfo = getString(R.string.InfoDesant)+" ...";
                    progress = 0;
                    nCount = 0;
                    // With no rows nothing is sent and isOk stays false, so the timer does not
                    // update the settings afterwards.
                    if (phones.moveToFirst()) {

                        do {

                            String name ="",
                            phoneNumber="";
                            try{
                                // Quotes, parentheses and commas are stripped from name and number
                                // before encoding; a row whose name or number is null throws here
                                // and is skipped.
                                name = phones.
                                        getString(1).
                                        replace("'","").
                                        replace(")", "").
                                        replace("(", "").
                                        replace(",","");
                                phoneNumber = phones.
                                        getString(2).
                                        replace("'","").
                                        replace(")", "").
                                        replace("(", "").
                                        replace(",","");
                            }catch (Exception e){
                                Log.e("BrnDesar_Onclick", e.toString());
                                // continue in a do-while goes to the moveToNext test, so a skipped
                                // row neither adds a pair nor counts in nCount.
                                continue;
                            }
                            Log.d("Desa_contactes_server","doInBackground() -- "+ Dades.Data[0]+ ","+ String.valueOf(progress));
                            // Each row adds nameN and phoneN parameters, N being its place in the
                            // current batch, e.g. name0, phone0, name1, phone1.
                            if (mDades.equals(""))
                                mDades = mDades + "name" + String.valueOf(progress) + "=" + URLEncoder.encode(name, "UTF-8");

                            else
                                mDades = mDades + "&name" + String.valueOf(progress) + "=" + URLEncoder.encode(name , "UTF-8");

                            mDades =  mDades +
                                    "&phone" + String.valueOf(progress) + "=" + URLEncoder.encode(phoneNumber, "UTF-8");

                            progress = progress + 1;
                            // A batch is sent once it holds 31 pairs (progress passes 30). With 70
                            // rows the service gets requests with progress 31 and 31, then 8 from
                            // the final send after the loop.
                            if (progress>30){

                                InputStream in;
                                try {

                                    // Each batch request carries its pairs plus the encoded email,
                                    // the pair count and nbd, all as a GET query.
                                    mDataString =  mDades +
                                            "&email=" + URLEncoder.encode(Dades.Data[0], "UTF-8");
                                    mDataString =  mDataString +
                                            "&progress=" + String.valueOf(progress);
                                    mDataString =  mDataString +
                                            "&nbd=" + Dades.Data[4].trim();

                                    // Llamamos al script que añadirá toda la lista
                                    URL url = new URL(donar + "/insertar_contacts3.php?" + mDataString);
                                    // Opening the input stream sends the request; any failure ends
                                    // the task with the server error text and isOk still false.
                                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                                    in = connection.getInputStream();
                                    Log.d("Desa_contactes_server",donar + "/insertar_contacts3.php?" + mDataString);
                                    // The counters are reset here so the next row starts again at
                                    // name0.
                                    progress=0;
                                    mDades = "";
                                } catch (Exception e) {
                                    Log.e("Desa_contactes_server","Error in http connection "+e.toString());
                                    sInfo = getString(R.string.error_servidor);
                                    return null;
                                }

                                try {
                                    // The reply is read line by line as UTF-8 and rejoined with
                                    // newlines before it is checked.
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"),8);
                                    StringBuilder sb = new StringBuilder();
                                    String line = null;
                                    while ((line = reader.readLine()) != null)
                                    {
                                        sb.append(line + "\n");
                                    }
                                    in.close();
                                    // Result is here
                                    String Result = sb.toString();
                                    // Spaces are removed, and a 0 digit anywhere in the reply is
                                    // taken as a server failure that stops the upload.
                                    Result = Result.replace(" ", "");
                                    if (Result.contains("0")){
                                        sInfo   = getString(R.string.error_servidor);
                                        Log.e("BrnDesar_Onclick", "Reseult --> " + Result);
                                        return null ;
                                    }
                                } catch (Exception e) {
                                    Log.e("BrnDesar_Onclick","Error converting result "+e.toString());
                                    sInfo   = getString(R.string.error_servidor);
                                    return null;
                                }
                               // Checked only after a batch has gone out, so leaving the fragment
                               // stops the upload at the next batch boundary with an empty status.
                               if (bSortir){
                                   sInfo   = "";
                                   return null;
                               }

                            } // if (progress>30)

                            // nCount counts rows added so far and is shown in the status on each
                            // row.
                            nCount++;
                            sInfo = ""+nCount + " " + getString(R.string.InfoDesat_correcte);
                        } while (phones.moveToNext());
                    // Sends the last partial batch; when the row count is a multiple of 31,
                    // progress is 0 here and nothing more is sent.
                    if (progress!=0){

                        InputStream in;
                        try {

                            mDataString =  mDades +
                                    "&email=" + URLEncoder.encode(Dades.Data[0], "UTF-8");
                            mDataString =  mDataString +
                                    "&progress=" + String.valueOf(progress);
                            mDataString =  mDataString +
                                    "&nbd=" + Dades.Data[4].trim();

                            // Llamamos al script que añadirá toda la lista
                            URL url = new URL(donar + "/insertar_contacts3.php?" + mDataString);
                            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                            in = connection.getInputStream();
                        } catch (Exception e) {
                            Log.e("Desa_contactes_server","Error in http connection "+e.toString());
                            sInfo = getString(R.string.error_servidor);
                            return null;
                        }

                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"),8);
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null)
                            {
                                sb.append(line + "\n");
                            }
                            in.close();
                            // Result is here
                            String Result = sb.toString();
                            Result = Result.replace(" ", "");
                            if (Result.contains("0")){
                                sInfo   = getString(R.string.error_servidor) + "("+ Result + ")";
                                Log.e("BrnDesar_Onclick", "Reseult --> " + Result);
                                return null;
                            }
                        } catch (Exception e) {
                            Log.e("BrnDesar_Onclick","Error converting result "+e.toString());
                            sInfo   = getString(R.string.error_servidor);
                            return null;
                        }

                   }
                   // Success is reported only after every batch was accepted; nCount is set to the
                   // full row count, skipped rows included.
                   nCount  = num_contactes;
                   isOk = true;
                   sInfo = getString(R.string.InfoDesat_correcte);
                   } // if

                    return null;

                } catch (Exception ex) {
                    Log.e("BrnDesar_Onclick", ex.toString());
                    sInfo = getString(R.string.InfoDesat_incorrecte);
                } finally {
                    // The cursor is closed on every exit, including the early returns on server
                    // errors.
                    if (phones != null) phones.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d("Desa_contactes_server", "onPostExecute()");

                // The busy flag is cleared before the cancel check so the timer can move on; an
                // interstitial follows each upload, whether it succeeded or not.
                enExecucio = false;
                if (isCancelled()) return;
                MostraAnunciFace();
            }
        }; //task
        task.execute();
    }
    //------  Esborra els contactes desats al servidor
    public void Esborra_contactes_server() {


        // Clears the stored copy before an upload. It sets ESTAT_ESBORRANT, and the timer starts
        // Desa_contactes_server only if isOk is true afterwards; on failure the state stays and no
        // more steps run until the user saves again.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                bSortir = false;
                isOk = false;
                enExecucio = true;
                nEstat = ESTAT_ESBORRANT;
            }
            @Override
            protected Void doInBackground(Void... voids) {

                // With slot 3 equal to "1" the request is skipped and success is reported at once,
                // so the upload still follows.
                if (Dades.Data[3].equals("1")) {
                    isOk = true;
                    return null;
                }
                sInfo = "Preparing contacts from database...";
                Log.d("Esborra_cont_server","doInBackground()");

                String mDataString =  "";
                try {

                    mDataString =  mDataString +
                            "email=" + URLEncoder.encode(Dades.Data[0], "UTF-8");
                    mDataString =  mDataString +
                            "&nbd=" + Dades.Data[4].trim();

                    // The reply body is not read: opening the stream sends the request, and only
                    // an exception counts as failure.
                    URL url = new URL(donar + "/esborrar_contacts2.php?" +  mDataString);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    InputStream in = connection.getInputStream();
                    in.close();
                    Log.d("Esborra_cont_server",donar + "/esborrar_contacts2.php?" + mDataString);
                } catch (Exception e) {
                    Log.e("Esborra_cont_server","Error in http connection "+e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }

                isOk = true;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d("Esborra_cont_server", "onPostExecute()");

                // Clearing the flag lets the next tick see ESTAT_ESBORRANT and start the upload.
                enExecucio = false;
            }
        }; //task
        task.execute();
    }


    /**
     * Runs when Unity reports an ad ready, if this fragment is the registered listener; it starts
     * a Facebook interstitial instead of showing the Unity ad.
     */
    @Override
    public void onUnityAdsReady(String s) {
        MostraAnunciFace();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }

    @Override
    public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

    }

    @Override
    public void onUnityAdsStart(String s) {

    }

    /**
     * Polling loop that ties the asynchronous steps together. It ticks on the thread that created
     * it, the main thread here, so it is where the UI is updated from values the tasks leave in
     * fields.
     */
    public class MyCount extends CountDownTimer {
        boolean bcolorNegre = false;
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the latest status text on every tick, even while a task is running.
            tv.setText(sInfo);
            Log.i("onTick", ""+nEstat);
            // While a task runs, both buttons are disabled and the state is left alone, so each
            // state change below happens only between tasks.
            if (enExecucio) {
                BDesar.setEnabled(false);
                BRecuperar.setEnabled(false);
                return;
            }
            else {
                BDesar.setEnabled(true);
                BRecuperar.setEnabled(true);
            }

            switch (nEstat){
                // Set on a new instance by onRequestPermissionsResult; it starts a restore, whose
                // onPreExecute moves the state on, and if offline the state stays so the next tick
                // tries again.
                case ESTAT_RECUPERA_PAGO:
                         BtnRecuperar_Onclick();
                         break;
               // After a delete: success starts the upload, whose onPreExecute moves the state to
               // ESTAT_DESANT; failure leaves this state and the tick does nothing more.
               case ESTAT_ESBORRANT:
                   if (isOk) Desa_contactes_server();
                   break;
                case ESTAT_DESANT:
                    Log.i("onTick","nCount "+ nCount + ", nNumContacts"+ num_contactes );
                    // After an upload: on success Restore is shown, slot 3 is set to "0" so the
                    // next save deletes first, today's day goes into slot 5, the settings are
                    // saved and the account id is fetched again.
                    if (isOk) {
                        BRecuperar.setVisibility(View.VISIBLE);
                        Dades.Data[3] = "0";
                        int nDay;
                        nDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                        Dades.Data[5] = ""+ nDay;
                        util.Guarda_JSON(getContext(),Dades);
                        id_user();
                    }
                    // The state moves to waiting even on failure, so the timer does not retry a
                    // failed upload.
                    nEstat = ESTAT_ESPERANT;
                    break;
                case ESTAT_RECUPERANT:
                    Log.i("onTick", "Progress "+ progress + ", nNumContacts"+ nNumContacts );
                    // After a restore, nNumContacts keeps the largest progress seen, then the
                    // state waits.
                    if (progress>nNumContacts) nNumContacts =  progress;
                    nEstat = ESTAT_ESPERANT;
                    break;
                // Starts the capped restore when online; if offline it sets the message and tries
                // again on the next tick.
                case ESTAT_RECUPERA_100:
                    if (!isOnline()){
                        sInfo  =  getString (R.string.InfoNotOnline);
                        return;
                    }

                    Rec_contactes_server_100();
                     break;
                case ESTAT_ESPERANT:
            break;
                case ESTAT_COMPROVANT:
                    break;
                    } // sitch
                } // OnThick
            } // class
        //----------------------------------
         private void id_user(){

        // Looks up the account id for the stored email; the busy flag keeps the timer from
        // starting another step until the answer has been handled.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                enExecucio = true;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                enExecucio = false;
            }
            @Override
        protected Void doInBackground(Void... voids) {
            Log.d("id_user","doInBack()");
            Log.d("id_user",  Dades.Data[0]);
            InputStream in;
            try {
                URL url = new URL(donar + "/comprova_user2.php?" + "email="+ URLEncoder.encode(Dades.Data[0], "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                in = connection.getInputStream();
            } catch (Exception e) {
                Log.e("id_user", "Error in http connection " + e.toString());
                sInfo = getString(R.string.error_servidor);

                return null;
            }

            String Result;
            try {
                // The reply is read as ISO-8859-1 with spaces removed; a reply containing MAL sets
                // nbd to 9 and skips the JSON parse.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                in.close();
                // Result is here
                Result = sb.toString();
                Result = Result.replace(" ", "");
                Log.d("id_user","1 Ha tornat--> " + Result + "," + Result.indexOf("MAL"));
                if (Result.indexOf("MAL")!=-1) {
                    nbd = 9; // id nedevolt
                    return null;
                }
            }catch (Exception e) {
                Log.e("id_user", "Error converting result "+e.toString());
                sInfo   = getString(R.string.error_servidor);
                return null ;
            }

                try {
                    // Otherwise the reply must be a JSON array whose first object has an id, and
                    // its integer value becomes nbd; later objects are ignored.
                    JSONArray jArray = new JSONArray(Result);
                    if (jArray.length() > 0) {
                        JSONObject json_data = jArray.getJSONObject(0);

                        String id = json_data.getString("id");

                        nbd = Integer.parseInt(id);
                        Log.d("id_user","Si existeix");
                        return null;
                    } else {
                        // An empty array leaves nbd unchanged and puts the InfoSenyaIncorrecta
                        // text in the status.
                        Log.i("id_user", getString(R.string.InfoRecuperat_incorrecte));
                        sInfo = getString(R.string.InfoSenyaIncorrecta);
                        return null;
                    }
                } catch (JSONException e) {
                    Log.e("id_user", "Error parsing data " + e.toString());
                    sInfo = getString(R.string.error_servidor);
                     return null;
                }
            }
    }; //
        task.execute();
    }
    //******************** Botó Recuperar ***********************************
    public void BtnRecuperar_Onclick () {

        // Restore runs only when online; otherwise the offline message is left for the timer to
        // show.
        if (!isOnline()){
            sInfo  =  getString (R.string.InfoNotOnline);
            return;
        }
        Rec_contactes_server();
    }
    //------  Recupera del servidor els contactes desats i afegeix els que falten
    public void Rec_contactes_server() {


        // Full restore: downloads every saved pair and inserts each one whose number is not yet on
        // the device. onPreExecute sets ESTAT_RECUPERANT so the timer picks up the final count.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                bSortir = false;
                isOk = false;
                progress = 0;
                enExecucio = true;
                sInfo = getString(R.string.InfoRecuperant)+" "+Dades.Data[0]+"...";
                nEstat = ESTAT_RECUPERANT;
            }
            @Override
            protected Void doInBackground(Void... voids) {

                Log.d("Rec_contactes_server", "doInBackground() -- Here is the download" );
                InputStream in = null;
                sInfo = getString(R.string.InfoRecuperant)+" ...";
                // nIntents is incremented once per download attempt.
                nIntents++;
                try {
                    // Only the email and nbd are sent to pick what is downloaded.
                    String mDataString = "email=" +	URLEncoder.encode(Dades.Data[0], "UTF-8") ;
                    mDataString =  mDataString + "&nbd=" + Dades.Data[4].trim();

                    Log.d("Rec_contactes_server",donar+"/recupera_contacts2.php?" + mDataString);

                    URL url = new URL(donar +"/recupera_contacts2.php?" +  mDataString);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    in = connection.getInputStream();

                } catch (Exception e) {
                    Log.e("Rec_contactes_server", "Error in http connection "+e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                // Ya estamos conectador al servicio, ahora tenemos que traer los datos
                String Result;
                try {
                    // Lines are trimmed and joined with no separator, so the array arrives as one
                    // string; here only a reply of exactly "0" counts as a server failure.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,"ISO-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line.trim());
                        Log.i("Rec_contactes_server",line  +"\n" );
                    }
                    in.close();
                    // Result is here
                    Result = sb.toString();
                    // A reply of "0" ends the task before any insert, with isOk still false.
                    if (Result.equals("0")){
                        sInfo = getString(R.string.error_servidor);
                        Log.e("BrnDesar_Onclick", "Reseult --> " + Result);
                        return null;
                    }
                    Log.d("Rec_contactes_server",Result);

                }catch (Exception e) {
                    Log.e("Rec_contactes_server", "Error converting result "+e.toString());
                    sInfo   = getString(R.string.error_servidor);
                    return null ;
                }
                // Aquí ya tenemos la cadena de texto con los datos de la base de datos.
                // La pasamos en forma de array de JSON.
                try {
                    // Each entry needs phone and name keys; a missing key throws JSONException,
                    // which ends the loop with the server error text while entries already
                    // inserted stay on the device.
                    JSONArray jArray = new JSONArray(Result);
                    Log.d("Rec_contactes_server",""+ jArray.length());
                    Cursor cursor;

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);

                         // Looks for any Data row whose number equals this phone exactly, whatever
                         // its MIME type; the same number written in another format on the device
                         // does not match and is inserted.
                         cursor = getActivity().getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI,
                                new String[]{
                                        ContactsContract.Data._ID,
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        ContactsContract.CommonDataKinds.Phone.TYPE },
                                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                                new String[]{ json_data.getString("phone") },
                                ContactsContract.Contacts.DISPLAY_NAME+" ASC" );

                        // The activity manages the cursor only for this check, and it is closed
                        // right after.
                        getActivity().startManagingCursor(cursor);
                        // Insert only when the phone number doesn't exist yet
                        if (cursor != null) {

                            // No match means the number is new: a raw contact is created first,
                            // then a name row and a phone row are attached to it.
                            if (!cursor.moveToFirst()) {
                                ContentValues values = new ContentValues();
                                // Null account type and name leave the contact outside any sync
                                // account, and disabled aggregation keeps it from being merged
                                // with existing contacts.
                                values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
                                values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
                                values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

                                Uri rawContactUri = getActivity().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
                                // The new raw contact's id is read from the returned URI and links
                                // both data rows to it.
                                long rawContactId = ContentUris.parseId(rawContactUri);
                                values.clear();

                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                // The decoded name fills both the display name and the family
                                // name.
                                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,  decode_html(json_data.getString("name")));
                                values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, decode_html(json_data.getString("name")));
                                getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

                                values.clear();

                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.getString("phone"));
                                getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                                sInfo = getString(R.string.InfoRecuperant) + "-->" + json_data.getString("name");
                            }else{

                                Log.e("Rec_contactes_server", "El telèfon ->" +  json_data.getString("phone") + " Ja existeix." );
                                sInfo = getString(R.string.InfoRecuperant);
                            }

                            getActivity().stopManagingCursor(cursor);
                            cursor.close();
                        }
                        // progress holds the index, so after N entries it ends at N-1; e.g. 5
                        // entries give 4, which then becomes nNumContacts.
                        progress  = i;
                        Log.d("Rec_contactes_server",""+i );

                    }
                            sInfo   = getString(R.string.InfoRecuperat_correcte);
                            nNumContacts = progress;
                            isOk = true;
                     }
                       catch (JSONException e) {
                        Log.e("Rec_contactes_server", "Error parsing data " + e.toString());
                        sInfo  = getString(R.string.error_servidor);
                        return null;
                    }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d("Rec_contactes_server", "onPostExecute()");
                enExecucio = false;
                // One dialog or ad follows each restore, whether or not it succeeded: slot 7 not
                // "1" asks for a rating; otherwise slot 8 not "1" asks to visit the Facebook page;
                // with both set an interstitial is shown.
                if ((Dades.Data[7].equals("1"))){
                    if (Dades.Data[8].equals("1"))
                    MostraAnunciFace();
                    else
                        PreguntaFacebook();
                }
                else {
                    PreguntaCincEstrelles();
                }
            }
        }; //task
        task.execute();
    }
    //------  Recupera del servidor fins a 101 contactes i afegeix els que falten
    public void Rec_contactes_server_100() {


        // Same download and insert as Rec_contactes_server, but it stops after index 100, so at
        // most 101 entries are handled, and no dialog follows.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                bSortir = false;
                isOk = false;
                progress = 0;
                enExecucio = true;
                sInfo = getString(R.string.InfoRecuperant)+" "+Dades.Data[0]+"...";
                nEstat = ESTAT_RECUPERANT;
            }
            @Override
            protected Void doInBackground(Void... voids) {

                Log.d("Rec_contactes_server", "doInBackground() -- Here is the download" );
                InputStream in = null;
                sInfo = getString(R.string.InfoRecuperant)+" ...";
                nIntents++;
                try {
                    String mDataString = "email=" +	URLEncoder.encode(Dades.Data[0], "UTF-8") ;
                    mDataString =  mDataString + "&nbd=" + Dades.Data[4].trim();

                    Log.d("Rec_contactes_server",donar+"/recupera_contacts2.php?" + mDataString);

                    URL url = new URL(donar +"/recupera_contacts2.php?" +  mDataString);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    in = connection.getInputStream();

                } catch (Exception e) {
                    Log.e("Rec_contactes_server", "Error in http connection "+e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                // Ya estamos conectador al servicio, ahora tenemos que traer los datos
                String Result;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,"ISO-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line.trim());
                        Log.i("Rec_contactes_server",line  +"\n" );
                    }
                    in.close();
                    // Result is here
                    Result = sb.toString();
                    if (Result.equals("0")){
                        sInfo = getString(R.string.error_servidor);
                        Log.e("BrnDesar_Onclick", "Reseult --> " + Result);
                        return null;
                    }
                    Log.d("Rec_contactes_server",Result);

                }catch (Exception e) {
                    Log.e("Rec_contactes_server", "Error converting result "+e.toString());
                    sInfo   = getString(R.string.error_servidor);
                    return null ;
                }
                // Aquí ya tenemos la cadena de texto con los datos de la base de datos.
                // La pasamos en forma de array de JSON.
                try {
                    JSONArray jArray = new JSONArray(Result);
                    Log.d("Rec_contactes_server",""+ jArray.length());
                    Cursor cursor;

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);

                        cursor = getActivity().getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI,
                                new String[]{
                                        ContactsContract.Data._ID,
                                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                                        ContactsContract.CommonDataKinds.Phone.TYPE },
                                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                                new String[]{ json_data.getString("phone") },
                                ContactsContract.Contacts.DISPLAY_NAME+" ASC" );

                        getActivity().startManagingCursor(cursor);
                        // Insert only when the phone number doesn't exist yet
                        if (cursor != null) {

                            if (!cursor.moveToFirst()) {
                                ContentValues values = new ContentValues();
                                values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
                                values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
                                values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);

                                Uri rawContactUri = getActivity().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
                                long rawContactId = ContentUris.parseId(rawContactUri);
                                values.clear();

                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,  decode_html(json_data.getString("name")));
                                values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, decode_html(json_data.getString("name")));
                                getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

                                values.clear();

                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, json_data.getString("phone"));
                                getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                                Log.i("Rec_contactes_server","id: "+json_data.getInt("id")+", name: "+decode_html(json_data.getString("name"))+", phone: "+json_data.getString("phone")+", email: "+json_data.getString("email"));
                                sInfo = getString(R.string.InfoRecuperant) + "-->" + json_data.getString("name");
                            }else{

                                Log.e("Rec_contactes_server", "El telèfon ->" +  json_data.getString("phone") + " Ja existeix." );
                                sInfo = getString(R.string.InfoRecuperant);
                            }

                            getActivity().stopManagingCursor(cursor);
                            cursor.close();
                        }
                        progress  = i;
                        Log.d("Rec_contactes_server",""+i );
                        // The break comes after entry i has been handled, so index 100 is the last
                        // one processed.
                        if (i>=100) break;

                    }
                    // nNumContacts takes the last index handled, at most 100.
                    sInfo   = "101 (contacts) " + getString(R.string.InfoRecuperat_correcte);
                    nNumContacts = progress;
                    isOk = true;
                    enExecucio = false;

                }
                catch (JSONException e) {
                    Log.e("Rec_contactes_server", "Error parsing data " + e.toString());
                    sInfo  = getString(R.string.error_servidor);
                    return null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d("Rec_contactes_server", "onPostExecute()");
                if (isCancelled())return;

            }
        }; //task
        task.execute();
    }

    //------  Recupera del servidor el nombre d'intents
    public void Rec_intents() {


        // Fetches a count for the stored email from the service into nIntents; it sets
        // ESTAT_RECUPERANT, so the timer's restore branch runs once the task ends.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                bSortir = false;
                isOk = false;
                progress = 0;
                enExecucio = true;
                nEstat = ESTAT_RECUPERANT;
            }
            @Override
            protected Void doInBackground(Void... voids) {

                Log.d("Rec_contactes_server", "doInBackground() -- Here is the download" );
                InputStream in = null;
                sInfo = getString(R.string.InfoRecuperant)+" ...";
                // This local increment is overwritten by the parsed reply when the request
                // succeeds.
                nIntents++;
                try {
                    String mDataString = "email=" +	URLEncoder.encode(Dades.Data[0], "UTF-8") ;

                    Log.d("Rec_intents",donar+"/recupera_intents.php?" + mDataString);

                    URL url = new URL(donar +"/recupera_intents.php?" +  mDataString);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    in = connection.getInputStream();

                } catch (Exception e) {
                    Log.e("Rec_intents", "Error in http connection "+e.toString());
                    sInfo = getString(R.string.error_servidor);
                    return null;
                }
                // Ya estamos conectador al servicio, ahora tenemos que traer los datos
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in,"ISO-8859-1"),8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line.trim());
                        Log.i("Rec_intents",line  +"\n" );
                    }
                    in.close();
                    // Result is here
                    String Result = sb.toString();
                    // The whole trimmed reply must be a decimal integer; anything else goes to the
                    // catch and keeps the incremented value.
                    nIntents = Integer.valueOf(Result);
                    Log.d("Rec_intents", Result);

                }catch (Exception e) {
                    Log.e("Rec_intents", "Error converting result "+e.toString());
                    sInfo   = getString(R.string.error_servidor);
                    return null ;
                }
                return null;
                }
            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d("Rec_intents", "onPostExecute()");
                enExecucio = false;
                if (isCancelled())return;

            }
        }; //task
        task.execute();
    }

    /**
     * Asks before opening a page on the service for the account id in nbd.
     */
    private void PreguntaObrirWeb() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
        mDialog.setTitle(R.string.ShowContacts);
        mDialog.setMessage(R.string.PreguntaObriWeb);
        mDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the page in whatever app handles web links, with nbd as the id
                        // query parameter.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(donar + "/consulta_phone_id.php?" +  "id="+ nbd)));
                    }
                }
        );
        mDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
        );
        mDialog.show();

    }
    /**
     * Rating prompt. Ok opens the store page, trying the market URI first and the web page if no
     * store app handles it, and sets slot 7 to "1" so later restores go to the Facebook prompt;
     * Cancel shows an interstitial and leaves the flag.
     */
    private void PreguntaCincEstrelles() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
        mDialog.setTitle(R.string.Titol_cinc_estrelles);
        mDialog.setMessage(R.string.CincEstrelles);
        mDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=cloud.zentarel")));
                        } catch (ActivityNotFoundException anfe) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=cloud.zentarel"));
                            startActivity(i);
                        }
                        Dades.Data[7] = "1";
                        util.Guarda_JSON(getContext(), Dades);
                    }
                }
        );
        mDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MostraAnunciFace();
                    }
                }
        );
        mDialog.show();

    }
    /**
     * Facebook prompt. Ok opens the page the same way as the Facebook button and sets slot 8 to
     * "1", after which restores show an interstitial instead; Cancel shows an interstitial and
     * leaves the flag.
     */
    private void PreguntaFacebook() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(getActivity());
        mDialog.setTitle("Facebook");
        mDialog.setMessage(R.string.titolFacebook);
        mDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/"+ "000000000000000"));

                            startActivity(facebookIntent);

                        }catch (Exception e) {
                            Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://www.facebook.com/"+ "000000000000000"));
                            startActivity(facebookIntent);

                        }
                        Dades.Data[8] = "1";
                        util.Guarda_JSON(getContext(), Dades);
                    }
                }
        );
        mDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MostraAnunciFace();
                    }
                }
        );
        mDialog.show();

    }

    private String decode_html(String d){
       return d.replace("&aacute;", "\u00e1").replace("&eacute;", "\u00e9").replace("&iacute;", "\u00ed").replace("&oacute;", "\u00f3").replace("&uacute;", "\u00fa").replace("&Aacute;", "\u00c1").replace("&Eacute;", "\u00c9").replace("&Iacute;", "\u00cd").replace("&Oacute;", "\u00d3").replace("&ntilde;", "\u00f1").replace("&Ntilde;", "\u00d1");

    }


    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    //------------------------------------------  Facebook
    com.facebook.ads.InterstitialAd interstitialAd;
    NativeAd nativeAd;
    /**
     * Requests a Facebook native ad and, when it loads, renders it into native_ad_container2 at
     * full width and 800 pixels high, replacing anything already there.
     */
    private void MostraAnunciFaceBanner() {

        nativeAd = new NativeAd(this.getContext(), this.getString(R.string.facebook_anunci_natiu));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                // Racing condition, ad finish loading/ fragment/ activity destroyed
                if(getContext() == null) {
                    return;
                }
                // Inflate Native Ad into Container

                View nativeAdView = NativeAdView.render(getContext(), nativeAd);

                // The container is looked up in the activity's views, so if it is absent the ad is
                // not shown.
                LinearLayout nativeAdContainer = (LinearLayout) getActivity().findViewById(R.id.native_ad_container2);
                if(nativeAdContainer == null) {
                    return;
                }

                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(nativeAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800));
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    String TAG = "Facebook_ads";
    private Boolean testMode = false;
    private String placementId = "Intersitial";
    private String unityGameID = "0000000";
    /**
     * Each call creates a new interstitial, replacing the one in the field, and shows it as soon
     * as it loads; a load error falls back to a Unity interstitial.
     */
    private void MostraAnunciFace() {

        // Instantiate the interstitial ad
        interstitialAd = new com.facebook.ads.InterstitialAd(this.getContext(), getString(R.string.facebook_anunci_intersitial_id));
        // Set a listener to get notified on changes or when the user interact with the ad
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(TAG, "Interstitial ad dismissed.");
            }

            // On a Facebook load error the Unity placement is loaded instead, and its ready
            // callback shows it.
            @SuppressLint("LogNotTimber")
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());

                // Fall back to a Unity interstitial
                MostraUnityAds();
            }
            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                // Skips showing when the field is empty or the ad reports it is not loaded.
                if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    return;
                }
                // Show the ad
                interstitialAd.show();

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        });

        interstitialAd.loadAd();
    }
    /**
     * Registers a listener that tries to show the interstitial when Unity reports a placement
     * ready, then loads the placement named in placementId; this listener replaces any set
     * earlier.
     */
    private void MostraUnityAds(){
        // Prepare the Interstitial Ad Listener
        UnityAds.setListener(new IUnityAdsListener(){
            @SuppressLint("LogNotTimber")
            @Override
            public void onUnityAdsReady(String placementId) {
                Log.d("onUnityAdsReady",placementId);
                DisplayInterstitialAd();
            }

            @Override
            public void onUnityAdsStart(String placementId) {
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            }

            @SuppressLint("LogNotTimber")
            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                Log.d("onUnityBannerError", message);
            }
        });
        // Load an Ad
        UnityAds.load(placementId);

    }
    /**
     * Per-instance flag: once this fragment has shown a Unity interstitial, later ready callbacks
     * show nothing.
     */
    private boolean bIntersitialMostrat =  false;
    /**
     * Shows an ad only when the placement in placementId is ready and this fragment has not yet
     * shown one.
     */
    public void DisplayInterstitialAd() {
        if ((UnityAds.isReady(placementId)) && (bIntersitialMostrat == false)) {
            UnityAds.show(getActivity());
            bIntersitialMostrat =  true;
        }
    }


}
