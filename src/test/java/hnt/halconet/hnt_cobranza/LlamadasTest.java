/*
 * Robolectric tests of the calls screen against the test server. escribir and elegirCliente drive
 * the client field and wait for the suggestion and phone lists, and marcar taps a phone row and
 * accepts the dialog. terminarLlamada fills a call-log provider and ends a call, so the tests can
 * check what reaches the server's saved calls. Every wait pumps the main looper, because the
 * replies come back from background tasks.
 */
package hnt.halconet.hnt_cobranza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LlamadasTest extends PruebaConServidor {

    private final LlamadasCobranzaActivity llamadas = Robolectric.setupActivity(LlamadasCobranzaActivity.class);
    private final AutoCompleteTextView cliente = llamadas.findViewById(R.id.autoCompleteTextViewCliente);
    private final ListView telefonos = llamadas.findViewById(R.id.simpleListView);

    private void escribir(String texto) throws InterruptedException {
        cliente.setText(texto);
        // A non-null adapter is taken as the sign that the suggestion reply has arrived.
        esperar(() -> cliente.getAdapter() != null);
    }

    private void elegirCliente(String texto) throws InterruptedException {
        escribir(texto);
        cliente.showDropDown();
        // Idling fills the dropdown before its first entry is selected; the wait after completion
        // covers the phone lookup that follows.
        shadowOf(Looper.getMainLooper()).idle();
        cliente.setListSelection(0);
        cliente.performCompletion();
        esperar(() -> telefonos.getAdapter() != null);
    }

    private View fila(int i) {
        return telefonos.getAdapter().getView(i, null, telefonos);
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /** Toca la fila i y responde "Sí" al diálogo; devuelve el mensaje del diálogo. */
    private String marcar(int i) {
        telefonos.performItemClick(fila(i), i, 0);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        String mensaje = shadowOf(dialogo).getMessage().toString();
        // Clearing first means a later getNextStartedActivity sees only what answering "Sí"
        // started.
        shadowOf(llamadas).clearNextStartedActivities();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return mensaje;
    }

    @Test
    public void sugiereLosCodigosQueCoinciden() throws Exception {
        escribir("cte");
        ListAdapter sugerencias = cliente.getAdapter();
        // The lowercase filter "cte" must return both upper-case codes, in this order.
        assertEquals(2, sugerencias.getCount());
        assertEquals("CTE-001", sugerencias.getItem(0));
        assertEquals("CTE-002", sugerencias.getItem(1));
    }

    @Test
    public void muestraUnaFilaPorTelefono() throws Exception {
        elegirCliente("CTE-001");
        // Three rows: the two phones of client 101 and the extra row that the server returns for
        // the same code.
        assertEquals(3, telefonos.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View fila = fila(i);
            assertEquals(i == 0 ? "5551234567" : "5557654321", texto(fila, R.id.textView));
            assertEquals("Ferretería del Centro", texto(fila, R.id.textViewName));
            assertEquals("101", texto(fila, R.id.textViewIdCte));
        }
        // el servidor devuelve una segunda fila para el mismo código
        assertEquals(Arrays.asList("5552223344", "Ferretería del Centro Norte", "103"), Arrays.asList(
                texto(fila(2), R.id.textView), texto(fila(2), R.id.textViewName), texto(fila(2), R.id.textViewIdCte)));
    }

    @Test
    public void marcaConPermiso() throws Exception {
        // The screen requests these three permissions, in this order, as soon as it opens, before
        // any test step runs.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG}, shadowOf(llamadas).getLastRequestedPermission().requestedPermissions);
        // Only CALL_PHONE is granted; that alone must be enough to place the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        elegirCliente("CTE-001");
        // Row 1 is the client's second phone, and both the dialog and the call URI must name it.
        assertEquals("¿Desea marcar al siguiente numero: 5557654321?", marcar(1));
        Intent llamada = shadowOf(llamadas).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals(Uri.parse("tel:5557654321"), llamada.getData());
    }

    @Test
    public void sinPermisoNoMarca() throws Exception {
        elegirCliente("CTE-001");
        marcar(0);
        assertEquals("No cuenta permisos para realizar llamadas", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(llamadas).getNextStartedActivity());
    }

    /** Marca al primer número de CTE-001 con el usuario 7 y termina una llamada saliente de esa duración. */
    private long terminarLlamada(int duracion) throws Exception {
        // The saved call is expected to carry userid 7 from this user.
        new Usuario(7, 1, "alopez", "secreto1", "Ana María López");
        ProviderInfo info = new ProviderInfo();
        info.authority = "call_log";
        // Registered under authority call_log, so the app's call-log queries are answered from
        // this provider's table.
        RegistroDeLlamadas registro = Robolectric.buildContentProvider(RegistroDeLlamadas.class).create(info).get();
        long fecha = System.currentTimeMillis();
        Uri calls = Uri.parse("content://call_log/calls");
        // Only the second of the four rows is an outgoing (type 2) call to the dialled number at
        // the current time; the day-old call, the incoming (type 1) call and the other number's
        // call must not be sent.
        registro.insert(calls, llamada(2, "5551234567", 99, fecha - 86400000L));
        Uri nueva = registro.insert(calls, llamada(2, "5551234567", duracion, fecha));
        registro.insert(calls, llamada(1, "5551234567", 50, fecha));
        registro.insert(calls, llamada(2, "5557654321", 40, fecha));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        elegirCliente("CTE-001");
        marcar(0);
        TelephonyManager telefono = (TelephonyManager) llamadas.getSystemService(Context.TELEPHONY_SERVICE);
        // Off-hook followed by idle simulates the end of the call that marcar started.
        shadowOf(telefono).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telefono).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // insert returns the calls URI with the new row id appended, so the last segment is the
        // idcall the server should receive.
        return Long.parseLong(nueva.getLastPathSegment());
    }

    /**
     * Keys match the columns of the calls table in RegistroDeLlamadas; _id is left for SQLite to
     * assign.
     */
    private static ContentValues llamada(int tipo, String numero, int duracion, long fecha) {
        ContentValues valores = new ContentValues();
        valores.put("type", tipo);
        valores.put("number", numero);
        valores.put("duration", duracion);
        valores.put("date", fecha);
        return valores;
    }

    @Test
    public void registraLaLlamadaTerminada() throws Exception {
        long idcall = terminarLlamada(75);
        esperar(() -> ShadowToast.showedToast("¡Registro almacenado correctamente!"));
        assertTrue(ShadowToast.showedToast("¡Registro almacenado correctamente!"));
        // Exactly one call is stored, so none of the other rows was sent.
        assertEquals(1, servidor.llamadas.size());
        Map<String, String> guardada = servidor.llamadas.get(String.valueOf(idcall));
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // fecha must be today's date as yyyy-MM-dd, and idcall the provider row id of the new
        // call.
        assertEquals(Arrays.asList("101", "5551234567", "75", hoy, String.valueOf(idcall), "7"),
                Arrays.asList(guardada.get("idcliente"), guardada.get("numtel"), guardada.get("duracion"),
                        guardada.get("fecha"), guardada.get("idcall"), guardada.get("userid")));

        // al volver a la pantalla llega otra vez el estado inactivo: la llamada no se envía de nuevo
        ShadowToast.reset();
        TelephonyManager telefono = (TelephonyManager) llamadas.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telefono).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Clearing the adapter makes escribir wait for a new reply instead of returning at once on
        // the old adapter.
        cliente.setAdapter(null);
        escribir("MX"); // esta petición termina después de un envío repetido
        // The repeated idle state is still reported by toast, but no second save toast appears.
        assertTrue(ShadowToast.showedToast("CALL_STATE_IDLE"));
        assertFalse(ShadowToast.showedToast("¡Registro almacenado correctamente!"));
    }

    @Test
    public void noRegistraUnaLlamadaSinDuracion() throws Exception {
        terminarLlamada(0);
        // Waits until that toast appears or the 10 s limit of esperar passes, giving any upload
        // time to reach the server before checking that nothing was stored.
        esperar(() -> ShadowToast.showedToast("¡Registro almacenado correctamente!"));
        assertTrue(ShadowToast.showedToast("CALL_STATE_IDLE"));
        assertTrue(servidor.llamadas.isEmpty());
    }
}
