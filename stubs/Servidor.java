/*
 * Stand-in for the two servers the app talks to, which this machine lacks; written from the app's own
 * requests. Loopback only.
 * - Tracking server: any path but /app/...: takes the query that ProtocolFormatter builds (id,
 *   timestamp, lat, lon, ... and alarm), answers 200 when id, timestamp, lat and lon are valid and 400
 *   otherwise, keeps each report (accepted or refused) and prints a line for it.
 * - Update server: /app/version.json with the versionCode, versionName and notes given at start, and
 *   /app/gps.apk with the bytes of the file given at start.
 * Start: java stubs/Servidor.java PORT [versionCode versionName notes apk-file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Servidor {

    /** One accepted report; alarma is null when the report carries none. */
    public record Reporte(String id, long tiempo, double lat, double lon, String alarma) {}

    public final List<Reporte> reportes = new CopyOnWriteArrayList<>();
    /** The requests it refused. */
    public final List<String> rechazados = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public Servidor(int puerto, long versionCode, String versionName, String notas, byte[] apk) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        String version = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + json(versionName)
                + "\",\"notas\":\"" + json(notas) + "\"}";
        http.createContext("/app/version.json", ex -> responder(ex, 200, version.getBytes(StandardCharsets.UTF_8)));
        http.createContext("/app/gps.apk", ex -> responder(ex, 200, apk));
        http.createContext("/", this::reporte);
        http.start();
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    public void detener() {
        http.stop(0);
    }

    private void reporte(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                q.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        Reporte r;
        try {
            r = new Reporte(q.get("id"), Long.parseLong(q.get("timestamp")),
                    Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), q.get("alarm"));
        } catch (RuntimeException e) {
            r = null;
        }
        if (r == null || r.id() == null || r.id().isEmpty() || r.tiempo() <= 0
                || !(Math.abs(r.lat()) <= 90) || !(Math.abs(r.lon()) <= 180)) {
            rechazados.add(ex.getRequestURI().toString());
            System.out.println("servidor: rechazado " + ex.getRequestURI());
            responder(ex, 400, new byte[0]);
            return;
        }
        reportes.add(r);
        System.out.println("servidor: reporte id=" + r.id() + " tiempo=" + r.tiempo() + " lat=" + r.lat()
                + " lon=" + r.lon() + (r.alarma() != null ? " alarma=" + r.alarma() : ""));
        responder(ex, 200, new byte[0]);
    }

    private static void responder(HttpExchange ex, int codigo, byte[] cuerpo) throws IOException {
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream salida = ex.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    private static String json(String texto) {
        return texto.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    public static void main(String[] args) throws IOException {
        Servidor s = new Servidor(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 0,
                args.length > 2 ? args[2] : "", args.length > 3 ? args[3] : "",
                args.length > 4 ? Files.readAllBytes(Path.of(args[4])) : new byte[0]);
        System.out.println("servidor: escuchando en http://127.0.0.1:" + s.puerto());
    }
}
