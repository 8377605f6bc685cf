package hnt.halconet.hnt_cobranza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stubs.ServidorCobranza;

/** Arranca el sustituto del servidor de la empresa y apunta NetServices a él. */
public abstract class PruebaConServidor {

    ServidorCobranza servidor;

    @Before
    public void arrancarServidor() throws Exception {
        servidor = new ServidorCobranza(0, Files.createTempFile("llamadas", ".tsv"));
        NetServices.URL_BASE = "http://127.0.0.1:" + servidor.puerto() + "/";
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición (o pasen 10 s). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
