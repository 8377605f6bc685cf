/*
 * Robolectric tests of signing in and of the main screen, each run against a fresh test server
 * from PruebaConServidor. ingresar types both fields, clicks the button and pumps the main looper
 * until the next screen starts or a toast appears. The tests then check which activity was
 * started, the toast text and the static Usuario data.
 */
package hnt.halconet.hnt_cobranza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IngresoTest extends PruebaConServidor {

    private LoginActivity ingresar(String usuario, String contrasenha) throws InterruptedException {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) login.findViewById(R.id.userText)).setText(usuario);
        ((TextView) login.findViewById(R.id.paswordText)).setText(contrasenha);
        login.findViewById(R.id.btnIngresar).performClick();
        // The request ends on a background thread, so the condition must cover both outcomes: a
        // started activity on success, a toast on a refusal or failure.
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        return login;
    }

    private static void abre(Class<?> pantalla, Intent intent) {
        // Compares class names because the intent names its target by component, not by Class
        // object.
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void ingresaGuardaAlUsuarioYLoRecuerda() throws Exception {
        LoginActivity login = ingresar("alopez", "secreto1");
        abre(MainActivity.class, shadowOf(login).getNextStartedActivity());
        assertEquals(7, Usuario.getUserID());
        assertEquals("Ana María López", Usuario.getNombre());

        // With the static user cleared, the second LoginActivity can know alopez only from what
        // the first sign-in saved on the device.
        Usuario.ClearUser();
        LoginActivity otra = Robolectric.setupActivity(LoginActivity.class);
        abre(MainActivity.class, shadowOf(otra).getNextStartedActivity());
        assertTrue(otra.isFinishing()); // atrás desde la pantalla principal sale de la app
        assertEquals(7, Usuario.getUserID());
        assertEquals("alopez", Usuario.getNombreUsuario());
    }

    @Test
    public void sinUsuarioGuardadoSeQuedaEnLogin() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // A fresh test has nothing saved, so LoginActivity starts no other screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void avisaDeCamposVacios() throws Exception {
        // A lone space must count as an empty user name.
        ingresar(" ", "secreto1");
        assertEquals("Ingrese su usuario", ShadowToast.getTextOfLatestToast());
        ingresar("alopez", "");
        assertEquals("Ingrese su contraseña", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usuarioInexistenteNoIngresa() throws Exception {
        // A wrong password gets the same message as an unknown user.
        LoginActivity login = ingresar("alopez", "otra");
        assertEquals("¡El usuario no existe!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void avisaSiNoHayServidor() throws Exception {
        // With the server stopped the connection fails; that must end in the communication toast
        // and no new screen.
        servidor.detener();
        LoginActivity login = ingresar("alopez", "secreto1");
        assertEquals("Ocurrio un problema en la comunicación con el servidor!!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void pantallaPrincipalAbreLlamadas() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnLlamadas).performClick();
        abre(LlamadasCobranzaActivity.class, shadowOf(main).getNextStartedActivity());
    }
}
