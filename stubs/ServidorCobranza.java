/*
 * Stand-in for the company's server (not the real one): serves the four calls that the app makes,
 * computing each answer from stubs/usuarios.tsv and stubs/clientes.tsv, and keeps every saved call
 * (one per idcall) in a file that it names when it starts. It listens on 127.0.0.1 only.
 * Start it from the project's root: java stubs/ServidorCobranza.java [puerto] [archivo de llamadas]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServidorCobranza {

    static final List<String> CAMPOS_LLAMADA =
            Arrays.asList("idcliente", "numtel", "duracion", "fecha", "idcall", "userid", "imei");

    /** Llamadas guardadas, por idcall. */
    public final Map<String, Map<String, String>> llamadas = new LinkedHashMap<>();

    private final List<String[]> usuarios = leer("stubs/usuarios.tsv");
    private final List<String[]> clientes = leer("stubs/clientes.tsv");
    private final Path archivoLlamadas;
    private final HttpServer servidor;

    public ServidorCobranza(int puerto, Path archivoLlamadas) throws IOException {
        this.archivoLlamadas = archivoLlamadas;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public int puerto() {
        return servidor.getAddress().getPort();
    }

    public void detener() {
        servidor.stop(0);
    }

    private static List<String[]> leer(String archivo) throws IOException {
        List<String[]> filas = new ArrayList<>();
        for (String linea : Files.readAllLines(Paths.get(archivo), UTF_8))
            if (!linea.isEmpty() && !linea.startsWith("#"))
                filas.add(linea.split("\t"));
        return filas;
    }

    private static String texto(String valor) {
        return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void atender(HttpExchange intercambio) throws IOException {
        Map<String, String> p = new HashMap<>();
        String consulta = intercambio.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] nv = par.split("=", 2);
            p.put(URLDecoder.decode(nv[0], UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], UTF_8) : "");
        }
        StringJoiner json = new StringJoiner(",", "[", "]");
        int codigo = 200;
        switch (intercambio.getRequestURI().getPath()) {
            case "/Login/GetUsuario":
                for (String[] u : usuarios)
                    if (u[3].equals(p.get("Usuario")) && u[4].equals(p.get("Contrasenha")))
                        json.add("{\"ClaveEntidad\":" + u[0] + ",\"Rol\":" + u[1] + ",\"Nombre\":" + texto(u[2])
                                + ",\"NombreUsuario\":" + texto(u[3]) + "}");
                break;
            case "/AppCobranza/GetClientes":
                String filtro = p.getOrDefault("filtro", "").toLowerCase();
                Set<String> codigos = new HashSet<>();
                for (String[] c : clientes)
                    if (c[1].toLowerCase().contains(filtro) && codigos.add(c[1]))
                        json.add("{\"CodigoCliente\":" + texto(c[1]) + "}");
                break;
            case "/AppCobranza/GetTelefono":
                for (String[] c : clientes)
                    if (c[1].equals(p.get("filtro")))
                        json.add("{\"Tel1\":" + texto(c[3]) + ",\"Nombre\":" + texto(c[2]) + ",\"idCliente\":" + c[0] + "}");
                break;
            case "/AppCobranza/GuardarLlamada":
                if (p.keySet().containsAll(CAMPOS_LLAMADA))
                    guardar(p);
                else
                    codigo = 400;
                break;
            default:
                codigo = 404;
        }
        byte[] cuerpo = json.toString().getBytes(UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        intercambio.sendResponseHeaders(codigo, codigo == 200 ? cuerpo.length : -1);
        try (OutputStream salida = intercambio.getResponseBody()) {
            if (codigo == 200)
                salida.write(cuerpo);
        }
    }

    private synchronized void guardar(Map<String, String> p) throws IOException {
        llamadas.put(p.get("idcall"), p);
        List<String> lineas = new ArrayList<>();
        lineas.add(String.join("\t", CAMPOS_LLAMADA));
        for (Map<String, String> llamada : llamadas.values()) {
            StringJoiner linea = new StringJoiner("\t");
            for (String campo : CAMPOS_LLAMADA)
                linea.add(llamada.get(campo));
            lineas.add(linea.toString());
        }
        Files.write(archivoLlamadas, lineas, UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path archivo = Paths.get(args.length > 1 ? args[1] : "llamadas.tsv").toAbsolutePath();
        ServidorCobranza servidor = new ServidorCobranza(puerto, archivo);
        System.out.println("Servidor de cobranza (sustituto) en http://127.0.0.1:" + servidor.puerto()
                + "/; llamadas en " + archivo);
    }
}
