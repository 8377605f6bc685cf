/*
 * Lets a collector search for a customer, pick one of the customer's phone numbers, dial it, and
 * record the finished call on the server. Typing in the autocomplete box queries GetClientes and
 * fills the suggestions with customer codes. Choosing a suggestion queries GetTelefono and fills
 * the list with one row per comma-separated number. Confirming a row stores num_tel and id_Cliente
 * and starts the call. The phone-state listener then sees OFFHOOK and IDLE, reads the newest
 * outgoing call-log entry for num_tel, and posts it to GuardarLlamada. The fields num_tel,
 * id_Cliente and registrarLlamada carry this state from the dialog to the listener.
 */
package hnt.halconet.hnt_cobranza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LlamadasCobranzaActivity extends AppCompatActivity {

    /**
     * Holds the latest customer-search reply; it is replaced each time a GetClientes response
     * arrives.
     */
    JSONArray jsonArrayClientes;
    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult.
     */
    static final int MY_PERMISSIONS_REQUEST_LLAMADAS = 0;

    private TelephonyManager mTelephonyManager;

    /**
     * Set when the line goes off-hook, and cleared in onCreate or right after a registration
     * request is started. An IDLE state without a prior OFFHOOK therefore queries nothing.
     */
    private Boolean registrarLlamada = false;
    /**
     * Number of the call the app itself started. While it is empty, IDLE skips registration. It is
     * reset whenever a new customer list arrives or a customer is chosen, and set only just before
     * dialing.
     */
    String num_tel = "";
    /**
     * Customer id parsed from the tapped row when dialing, and sent with the call record.
     */
    int id_Cliente = 0;

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);

    }

    /**
     * Dialing does not depend on this result: the confirm handler checks CALL_PHONE itself before
     * every call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LLAMADAS: {
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                return;
            }
        }
    }

    /**
     * Escucha el estado del teléfono; al terminar una llamada saliente marcada
     * desde la app, la registra en el servidor.
     */
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);
            // OFFHOOK arms registration. The IDLE that follows does the call-log lookup and the
            // upload.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Toast.makeText(LlamadasCobranzaActivity.this, "CALL_STATE_RINGING", Toast.LENGTH_SHORT).show();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    registrarLlamada = true;
                    Toast.makeText(LlamadasCobranzaActivity.this, "CALL_STATE_OFFHOOK", Toast.LENGTH_SHORT).show();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //when call has finished or DOWN
                    //paso para identificar los datos de llamada del usuario
                    if (num_tel == "")
                        return;
                    String duracion = "";
                    String fecha = "";
                    String idcall = "";
                    // The log is read only if OFFHOOK was seen since the last registration, so a
                    // plain IDLE on start-up posts nothing.
                    if( registrarLlamada) {
                        Uri allCalls = Uri.parse("content://call_log/calls");
                        String[] projection = {CallLog.Calls.TYPE, CallLog.Calls._ID, CallLog.Calls.NUMBER,
                                CallLog.Calls.DURATION, CallLog.Calls.DATE};
                        // Type 2 is the call log's outgoing type. The number must equal num_tel
                        // exactly as it was dialed, including any spaces kept from the split.
                        String where = "type='2' AND number=?";
                        // Sorting by _ID descending puts the most recent matching entry first.
                        String order = CallLog.Calls._ID + " DESC";
                        try {
                            Cursor c = getContentResolver().query(allCalls, projection, where, new String[]{num_tel}, order);

                            //Se toma la última llamada al número
                            while (c.moveToNext()) {
                                // Column indexes follow the projection order: 1 is _ID, 3 is
                                // DURATION (seconds) and 4 is DATE (epoch milliseconds), which is
                                // reformatted as yyyy-MM-dd.
                                duracion = c.getString(3);
                                fecha = c.getString(4);
                                Date date = new Date(Long.parseLong(fecha));
                                SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd");
                                fecha = formatoFecha.format(date);
                                idcall = c.getString(1);
                                // Only the first row, the newest call, is used.
                                break;
                            }
                            c.close();
                        } catch (Exception ex) {
                            Toast.makeText(LlamadasCobranzaActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                            //sin datos completos de la llamada no se registra
                            duracion = "";
                        }
                        try {
                            // When no row matched or the query failed, duracion is still empty, so
                            // parseInt throws and the empty catch skips registration. A call of 0
                            // seconds is also not recorded. Only a positive duration, e.g. "42",
                            // sends the request.
                            if (Integer.parseInt(duracion) > 0) {
                                NetServices apiCall_GuardarLlamada = new NetServices(new OnTaskListener() {
                                    @Override
                                    public void OnTaskCompleted(String response) {
                                        try {
                                            Toast.makeText(LlamadasCobranzaActivity.this,
                                                    "¡Registro almacenado correctamente!", Toast.LENGTH_SHORT).show();
                                        } catch (Exception ex) {
                                            Toast.makeText(LlamadasCobranzaActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void OnTaskError(int errorCode, String mensaje) {
                                        Toast.makeText(getApplicationContext(),
                                                "Ocurrio un problema en la comunicación con el servidor!!!",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                // The device's ANDROID_ID is sent in the imei parameter.
                                String device_id = Settings.Secure.getString(getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                                // The path is relative to whatever base NetServices uses. The
                                // string values are URL-encoded, e.g. "55 1234" becomes "55+1234",
                                // while id_Cliente and the user id are plain ints appended as they
                                // are.
                                String urlGuardarLlamada = "AppCobranza/GuardarLlamada?idcliente=" + id_Cliente +
                                        "&numtel=" + codificarParametro(num_tel) + "&duracion=" + codificarParametro(duracion)
                                        + "&fecha=" + codificarParametro(fecha) + "&idcall="
                                        + codificarParametro(idcall) + "&userid=" + Usuario.getUserID()
                                        + "&imei=" + codificarParametro(String.valueOf(device_id));
                                apiCall_GuardarLlamada.execute(urlGuardarLlamada);
                                // Disarming here means a later IDLE does not query the log again
                                // until a new OFFHOOK.
                                registrarLlamada = false;
                            }
                        } catch (Exception ex) {

                        }
                    }
                    Toast.makeText(LlamadasCobranzaActivity.this, "CALL_STATE_IDLE", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Customer codes from the last GetClientes reply. The suggestion adapter is built on this
     * array, which is rebuilt for every reply.
     */
    private static String[] Clientes ;

    /**
     * UTF-8 is always supported on the platform, so the checked exception is rethrown unchecked
     * instead of being declared.
     */
    private static String codificarParametro(String valor) {
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_llamadas_cobranza);

        setTitle("Llamadas");

        // All three permissions are asked for at once and onCreate does not wait for the answer.
        // CALL_PHONE is checked again at dial time, and READ_CALL_LOG is needed by the IDLE query.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CALL_LOG},
                MY_PERMISSIONS_REQUEST_LLAMADAS);

        AutoCompleteTextView autoCliente = findViewById(R.id.autoCompleteTextViewCliente);

        // Every edit, including deletions, sends a GetClientes request with the whole current text
        // as the filter.
        autoCliente.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Cargando clientes
                NetServices apiCall = new NetServices(new OnTaskListener() {
                    @Override
                    public void OnTaskCompleted(String response) {
                        try {
                            //num_tel le reestablecemos el valor para impedir cualquier fallo
                            num_tel = "";

                            // The reply must be a JSON array of objects that each have
                            // CodigoCliente. A parse error is only printed, and the old
                            // suggestions stay.
                            jsonArrayClientes = new JSONArray(response);

                            Clientes = new String[jsonArrayClientes.length()];

                            for (int i=0; i < jsonArrayClientes.length(); i++) {
                                JSONObject jsonObject = jsonArrayClientes.getJSONObject(i);
                                Clientes[i] = jsonObject.getString("CodigoCliente");
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(LlamadasCobranzaActivity.this,
                                    R.layout.support_simple_spinner_dropdown_item,Clientes);
                            autoCliente.setAdapter(adapter);
                            // The selection listener is registered again with each reply,
                            // replacing the previous one.
                            autoCliente.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    //en str_cliente tenemos el Codigo del cliente seleccionado
                                    //para posteriormente llamar a un NetService que obtendra de ese filtro los números de teléfono
                                    String str_cliente = adapterView.getItemAtPosition(i).toString();

                                    //num_tel le reestablecemos el valor para impedir cualquier fallo
                                    num_tel = "";
                                    // Cleared together with num_tel so that a stale customer
                                    // cannot be registered with a new selection.
                                    id_Cliente = 0;

                                    NetServices apiCall_Telefonos = new NetServices(new OnTaskListener() {
                                        @Override
                                        public void OnTaskCompleted(String response) {
                                            try {
                                                JSONArray jsonArrayTel = new JSONArray(response);

                                                ListView simpleList = findViewById(R.id.simpleListView);
                                                // All three lists receive one entry for each number,
                                                // so they stay the same length and line up by index
                                                // for CustomAdapter.
                                                List<String> telefonos = new ArrayList<>(), nombres = new ArrayList<>(), ids = new ArrayList<>();

                                                for (int i=0; i < jsonArrayTel.length(); i++) {
                                                    JSONObject jsonObject = jsonArrayTel.getJSONObject(i);
                                                    // Tel1 may hold several numbers separated by commas.
                                                    // Each one becomes its own row with the same name
                                                    // and id, e.g. "5511,5522" gives two rows. Parts are
                                                    // not trimmed.
                                                    String[] arrayTel = jsonObject.getString("Tel1").split(",");

                                                    for (String tel : arrayTel) {
                                                        telefonos.add(tel);
                                                        nombres.add(jsonObject.getString("Nombre"));
                                                        ids.add(jsonObject.getString("idCliente"));
                                                    }
                                                }

                                                // Only one icon is supplied; CustomAdapter uses it
                                                // for every row.
                                                final int[] iconos = {R.drawable.ic_menu_call};

                                                CustomAdapter customAdapter=new CustomAdapter(getApplicationContext(),
                                                        telefonos.toArray(new String[0]), iconos, nombres.toArray(new String[0]),
                                                        ids.toArray(new String[0]));

                                                simpleList.setAdapter(customAdapter);

                                                // The phone and id are read from the clicked row's
                                                // text views, not from the lists, so they match
                                                // exactly what the row shows.
                                                simpleList.setOnItemClickListener(
                                                        new AdapterView.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(AdapterView<?> adapter, final View v,
                                                                                    int position, long id) {

                                                                final TextView v_tel = v.findViewById(R.id.textView);
                                                                final String phoneNo = v_tel.getText().toString();

                                                                final TextView id_cte = v.findViewById(R.id.textViewIdCte);
                                                                final String idcte = id_cte.getText().toString();

                                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(LlamadasCobranzaActivity.this);

                                                                alertDialog.setMessage("¿Desea marcar al siguiente numero: " + phoneNo + "?");
                                                                alertDialog.setTitle("Confirmación");
                                                                alertDialog.setIcon(android.R.drawable.ic_dialog_dialer);
                                                                // The dialog cannot be dismissed by tapping outside
                                                                // it or pressing back, so Sí or No must be pressed.
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // A blank number is never dialed.
                                                                        if(phoneNo != "") {
                                                                            if (!TextUtils.isEmpty(phoneNo)) {
                                                                                String dial = "tel:" + phoneNo;
                                                                                //marca automaticamente
                                                                                if (ActivityCompat.checkSelfPermission(LlamadasCobranzaActivity.this,
                                                                                        android.Manifest.permission.CALL_PHONE)
                                                                                        == PackageManager.PERMISSION_GRANTED) {
                                                                                    // Both fields are set only when permission is
                                                                                    // granted, right before the call, so the listener
                                                                                    // looks up this number. A non-numeric id throws in
                                                                                    // parseInt before the call starts.
                                                                                    num_tel = phoneNo;
                                                                                    id_Cliente = Integer.parseInt(idcte);

                                                                                    // ACTION_CALL dials at once without the dialer's own
                                                                                    // confirmation, which is why this dialog and the
                                                                                    // CALL_PHONE check come first.
                                                                                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(dial)));
                                                                                } else {
                                                                                    Toast.makeText(LlamadasCobranzaActivity.this,
                                                                                            "No cuenta permisos para realizar llamadas",
                                                                                            Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            } else
                                                                                Toast.makeText(LlamadasCobranzaActivity.this, "Ingresa un numero tel", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });
                                                                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                    // No closes the dialog without dialing or changing
                                                                    // state.
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                    }
                                                                });
                                                                alertDialog.show();
                                                            }
                                                        });
                                            } catch (JSONException e) {
                                                // On a malformed reply the list keeps its previous
                                                // adapter and click handler.
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void OnTaskError(int errorCode, String mensaje) {
                                            Toast.makeText(getApplicationContext(),
                                                    "Ocurrio un problema en la comunicación con el servidor!!!",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    // The chosen customer code is the filter, URL-encoded.
                                    String urlClientes = "AppCobranza/GetTelefono?filtro=" + codificarParametro(str_cliente);
                                    apiCall_Telefonos.execute(urlClientes);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnTaskError(int errorCode, String mensaje) {
                        Toast.makeText(getApplicationContext(),
                                "Ocurrio un problema en la comunicación con el servidor!!!",
                                Toast.LENGTH_LONG).show();
                    }
                });
                String urlClientes = "AppCobranza/GetClientes?filtro=" + codificarParametro(s.toString());
                apiCall.execute(urlClientes);
            }
        });

        registrarLlamada = false;
        // Obtained here so that onResume can register the listener; onCreate always runs before
        // onResume.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered here and removed in onStop, so call states are delivered only
        // between those two calls.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onDestroy() {
        System.gc();

        super.onDestroy();
    }
}
