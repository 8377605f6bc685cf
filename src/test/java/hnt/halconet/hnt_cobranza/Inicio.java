package hnt.halconet.hnt_cobranza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric, the app's host here, opens the app as Android does, from the
 * package's launch intent, and this prints the screen that shows. mvn -B -q test -Dtest=Inicio
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> pantalla =
                Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(pantalla, lanzador).setup();
        System.out.println("Pantalla: " + pantalla.getSimpleName());
    }
}
