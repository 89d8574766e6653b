/*
 * Starts the app once with the local server and the in-memory contacts provider. It prints the
 * texts of the first screen and of the activity that screen launches, and saves a PNG of each
 * under target/. Native graphics mode is set so that drawing a view into a Bitmap gives real
 * pixels.
 */
package cloud.zentarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.zentarel.stubs.ContactesProvider;
import cloud.zentarel.stubs.ServidorCopies;

import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Starts the app under Robolectric, with the stand-ins, and shows its screens:
// mvn -B test -Dtest=Exemple
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Exemple {

    @Test
    public void start() throws Exception {
        ServidorCopies servidor = new ServidorCopies(URI.create(System.getProperty("cloud.zentarel.donar")).getPort());
        Robolectric.setupContentProvider(ContactesProvider.class, ContactsContract.AUTHORITY);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mostra(main, "save");
        // The next activity the app started, expected to be the email form when no email is
        // stored. If nothing was started this is null and the next line throws.
        Intent obre = shadowOf(main).getNextStartedActivity();
        System.out.println("The app asks Android to start " + obre.getComponent().getClassName());
        // The class is loaded by name, so the same code shows whichever activity was started.
        Class<? extends Activity> classe = Class.forName(obre.getComponent().getClassName()).asSubclass(Activity.class);
        mostra(Robolectric.buildActivity(classe, obre).setup().get(), "email");
        servidor.stop();
    }

    static void mostra(Activity activity, String nom) throws Exception {
        // The decor view covers the whole window, so both the text dump and the image include
        // everything on screen.
        View root = activity.getWindow().getDecorView();
        System.out.println("--- " + activity.getClass().getSimpleName());
        texts(root);
        // Uses the view's laid-out size. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/" + nom + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + nom + ".png");
    }

    static void texts(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Empty fields print their hint instead, so prompts such as the email field's still
            // show.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        // Recurses depth-first, so the texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
