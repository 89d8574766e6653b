/*
 * Keeps the Dades_App array in a private file as one JSON array of strings, reading it into a
 * caller's object and writing it back. Both methods log and return 0 on any failure, and return
 * R.string.ResultOk on success.
 */
package cloud.zentarel;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONArray;

public class utils {
    static final String FITXER_DADES = "dades_app.json";

    //------  Llig les dades desades al fitxer privat de l'aplicació
    public int Llig_JSON(Context context, Dades_App Dades) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(FITXER_DADES), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONArray jArray = new JSONArray(sb.toString());
            // Copies by position, as many entries as Data has. A shorter stored array throws
            // partway, leaving the earlier slots read, the rest unchanged and the result 0.
            for (int i = 0; i < Dades.Data.length; i++) {
                Dades.Data[i] = jArray.getString(i);
            }
            return R.string.ResultOk;
        } catch (Exception e) {
            Log.e("Llig_JSON", e.toString());
            return 0;
        }
    }

    //------  Desa les dades al fitxer privat de l'aplicació
    public int Guarda_JSON(Context context, Dades_App Dades) {
        try {
            // MODE_PRIVATE replaces the whole file on each save.
            OutputStream out = context.openFileOutput(FITXER_DADES, Context.MODE_PRIVATE);
            out.write(new JSONArray(Arrays.asList(Dades.Data)).toString().getBytes("UTF-8"));
            out.close();
            return R.string.ResultOk;
        } catch (Exception e) {
            Log.e("Guarda_JSON", e.toString());
            return 0;
        }
    }
}
