/*
 * Logs the user in against the server and keeps the session in a local database, moving on to
 * MainActivity once a stored user exists. Pressing the button checks that neither field is blank,
 * then calls Login/GetUsuario with both values encoded. The reply fills the static Usuario fields,
 * and if a positive id came back the user is saved through DatabaseHelper. ValidaUsuario runs
 * after every reply and on each onStart, so a user saved in an earlier session skips the form.
 */
package hnt.halconet.hnt_cobranza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hnt.halconet.hnt_cobranza.BD.DatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Most recent login reply, parsed as a JSON array of user objects.
     */
    JSONArray jsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button btnIngresar = findViewById(R.id.btnIngresar);
        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView txtUsuario = findViewById(R.id.userText);
                TextView txtContrasenha = findViewById(R.id.paswordText);

                // The fields are trimmed only for this check. A value of spaces alone is rejected,
                // but the untrimmed text is what gets sent.
                if(txtUsuario.getText().toString().trim().equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), "Ingrese su usuario", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(txtContrasenha.getText().toString().trim().equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), "Ingrese su contraseña", Toast.LENGTH_SHORT).show();
                    return;
                }
                NetServices apiCall = new NetServices(new OnTaskListener() {
                    @Override
                    public void OnTaskCompleted(String response) {

                        try
                        {
                            //Remuevo antes la información o lo formateo
                            Usuario.ClearUser();

                            jsonArray = new JSONArray(response);

                            // Every object overwrites the same static fields, so with several
                            // results the last one wins. An empty array leaves UserID at 0 from
                            // ClearUser, which shows "user does not exist".
                            for (int i=0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Usuario.setUserID(jsonObject.getInt("ClaveEntidad"));
                                Usuario.setRol(jsonObject.getInt("Rol"));
                                Usuario.setNombre(jsonObject.getString("Nombre")); //Nombre completo
                                Usuario.setNombreUsuario(jsonObject.getString("NombreUsuario"));
                            }

                            // Only a positive id counts as a login, and only then is anything
                            // stored.
                            if (Usuario.getUserID() > 0)
                            {
                                //guardar al usuario en DB
                                DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
                                dbHelper.addUser(new Usuario(Usuario.getUserID(), Usuario.getRol(),
                                        Usuario.getNombreUsuario(), Usuario.getPassword(), Usuario.getNombre()));
                            }
                            else
                                Toast.makeText(getApplicationContext(), "¡El usuario no existe!", Toast.LENGTH_LONG).show();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Ocurrio un problema en la comunicación con el servidor!!!", Toast.LENGTH_LONG).show();
                        }
                        // It runs even after a parse error or an unknown user. Navigation happens
                        // only if the database already holds a user.
                        ValidaUsuario();
                    }

                    @Override
                    public void OnTaskError(int errorCode, String mensaje) {
                        Toast.makeText(
                                getApplicationContext(),
                                "Ocurrio un problema en la comunicación con el servidor!!!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
                // Both values are URL-encoded as typed, untrimmed, and sent as query parameters.
                String urlLogin = "Login/GetUsuario?Usuario="+ codificarParametro(txtUsuario.getText().toString())
                        + "&Contrasenha=" + codificarParametro(txtContrasenha.getText().toString());
                apiCall.execute(urlLogin);
            }
        });
    }

    /**
     * Checked on every start, so a user saved earlier goes straight to MainActivity without the
     * form.
     */
    protected void onStart()
    {
        super.onStart();
        ValidaUsuario();
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    private static String codificarParametro(String valor)
    {
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A non-null result from queryUser counts as logged in. finish() removes the login screen, so
     * back does not return to it.
     */
    private void ValidaUsuario()
    {
        DatabaseHelper dbHelper = new DatabaseHelper(LoginActivity.this);
        if (dbHelper.queryUser() != null)
        {
            //Si hay un usuario guardado se envia al mainactivity
            Intent i = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }
}
