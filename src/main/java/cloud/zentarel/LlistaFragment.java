/*
 * Shows the contacts kept on the server for the query string passed in at creation, and offers a
 * button that swaps this screen for a class_save fragment in its ESTAT_RECUPERA_100 state. The
 * view is built first. A background task then fetches and parses the JSON list, and its result is
 * shown on the main thread, either as one list row per contact or as the server error text.
 */
package cloud.zentarel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Llista dels contactes desats al servidor, amb la recuperació gratuïta de fins a 101 contactes
public class LlistaFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the query string that Llig_contactes_server later
     * appends to the request URL.
     */
    private static final String ARG_DADES = "dades";
    int nbd = 0;
    /**
     * Prefix of the request URL, joined directly to the script path.
     */
    String dir = "";
    TextView tv;
    ListView llista;

    /**
     * The string goes into the arguments Bundle rather than a field, so it survives the system
     * recreating the fragment.
     */
    public static LlistaFragment newInstance(String mDataString) {
        LlistaFragment fragment = new LlistaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DADES, mDataString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.llista, container, false);
        tv = (TextView) rootView.findViewById(R.id.infLlista);
        llista = (ListView) rootView.findViewById(R.id.llistaContactes);
        Button BRecupera100 = (Button) rootView.findViewById(R.id.btnRecupera100);
        BRecupera100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                class_save newFragment = class_save.newInstance(1);
                // nEstat is set before the transaction commits, so the new fragment already holds
                // the state when its lifecycle starts.
                newFragment.nEstat = class_save.ESTAT_RECUPERA_100;
                transaction.replace(R.id.container, newFragment).commit();
            }
        });
        // Started only after tv and llista are found, because the task's result callback writes to
        // both.
        Llig_contactes_server();
        return rootView;
    }

    //------  Llig del servidor els contactes desats
    public void Llig_contactes_server() {
        // Read on the calling thread and made final so the background task can capture it.
        final String mDataString = getArguments().getString(ARG_DADES);

        AsyncTask<Void, Void, ArrayList<String>> task = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                try {
                    URL url = new URL(dir + "/recupera_contacts2.php?" + mDataString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "ISO-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line.trim());
                    }
                    reader.close();
                    // Throws if the reply is not a JSON array, such as a bare number. Any
                    // exception reaches the catch below and becomes null.
                    JSONArray jArray = new JSONArray(sb.toString());
                    ArrayList<String> contactes = new ArrayList<String>();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json_data = jArray.getJSONObject(i);
                        // Each row is the name and the phone on two lines. A missing key throws
                        // and discards the whole list, not only that entry.
                        contactes.add(json_data.getString("name") + "\n" + json_data.getString("phone"));
                    }
                    return contactes;
                } catch (Exception e) {
                    Log.e("Llig_contactes_server", e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<String> contactes) {
                // The fragment may have been detached while the request ran. Without an activity
                // there is no context for the adapter, so the result is dropped.
                if (getActivity() == null) return;
                // null means the fetch or the parse failed. An empty list instead gives an empty
                // ListView with no message.
                if (contactes == null) {
                    tv.setText(R.string.error_servidor);
                    return;
                }
                llista.setAdapter(new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, contactes));
            }
        };
        task.execute();
    }
}
