/*
 * Fetches one path from the server off the main thread and hands the outcome to an OnTaskListener
 * back on the main thread. The path given to execute is appended to URL_BASE and the whole body
 * becomes the result. onPostExecute then calls OnTaskCompleted with that body, or OnTaskError with
 * the code and message stored in doInBackground, so an instance serves a single request.
 */
package hnt.halconet.hnt_cobranza;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class NetServices extends AsyncTask<String, Void, String> {

    //Dirección del servidor de la empresa (en esta máquina)
    public static String URL_BASE = "http://127.0.0.1:8090/";

    private final OnTaskListener listener;
    private int codigoError = 0;
    private String mensajeError;

    public NetServices(OnTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... rutas) {
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(URL_BASE + rutas[0]).openConnection();
            try {
                // Integer division keeps only the class of the status: 204 gives 2 and passes,
                // while 404 gives 4 and becomes an error.
                if (conexion.getResponseCode() / 100 != 2) {
                    codigoError = conexion.getResponseCode();
                    mensajeError = conexion.getResponseMessage();
                    return null;
                }
                // The \A delimiter makes the whole stream a single token; an empty body has no
                // token and yields "".
                Scanner lector = new Scanner(conexion.getInputStream(), "UTF-8").useDelimiter("\\A");
                return lector.hasNext() ? lector.next() : "";
            } finally {
                conexion.disconnect();
            }
        } catch (IOException e) {
            //sin comunicación con el servidor
            codigoError = -1;
            mensajeError = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // 0 means success; -1 marks an I/O failure, and any other value is the HTTP status.
        if (codigoError != 0)
            listener.OnTaskError(codigoError, mensajeError);
        else
            listener.OnTaskCompleted(response);
    }
}
