// Stand-in for the app's own server (app.example), which can't be had here. It serves the two
// pages that adjuntar calls over HTTPS on 127.0.0.1:443 (the JDK's server, with the key named by
// javax.net.ssl.keyStore): funciones.php records each visit, adjuntar.php stores each uploaded
// file under <folder>/<sim>/<tipo>/. A request that lacks what it needs gets 400.
package app.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class AppServer {
    /** Each visit registered, as (sim, pagina). */
    public final List<List<String>> visits = new CopyOnWriteArrayList<>();
    private final Path folder;
    private final HttpsServer server;

    public AppServer(Path folder) throws Exception {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/cap/movil/funciones.php", this::funciones);
        server.createContext("/cap/movil/adjuntar.php", this::adjuntar);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void funciones(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), "UTF-8")) {
            params.put(pair.getName(), pair.getValue());
        }
        String sim = params.get("sim");
        if (!"registrar_visita".equals(params.get("object")) || sim == null) {
            answer(exchange, 400, "object desconocido");
            return;
        }
        visits.add(List.of(sim, String.valueOf(params.get("pagina"))));
        answer(exchange, 200, "visita " + visits.size() + " registrada para " + sim);
    }

    private void adjuntar(HttpExchange exchange) throws IOException {
        Map<String, List<FileItem>> parts;
        try {
            parts = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
                public String getCharacterEncoding() { return "UTF-8"; }
                public String getContentType() { return exchange.getRequestHeaders().getFirst("Content-Type"); }
                public int getContentLength() { return -1; }
                public InputStream getInputStream() { return exchange.getRequestBody(); }
            });
        } catch (Exception e) {
            answer(exchange, 400, String.valueOf(e));
            return;
        }
        if (!parts.containsKey("sim") || !parts.containsKey("tipo") || !parts.containsKey("imagen")) {
            answer(exchange, 400, "faltan sim, tipo o imagen");
            return;
        }
        FileItem imagen = parts.get("imagen").get(0);
        Path dir = folder.resolve(parts.get("sim").get(0).getString()).resolve(parts.get("tipo").get(0).getString());
        Files.createDirectories(dir);
        Files.write(dir.resolve(Path.of(imagen.getName()).getFileName()), imagen.get());
        answer(exchange, 200, "recibido " + imagen.getName() + " (" + imagen.getSize() + " bytes)");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
