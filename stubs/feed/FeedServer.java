// Stands in for the podcast's feed host, which cannot be reached here: a small HTTP server that
// builds an RSS 2.0 feed from the audio files in a folder and serves those files. It answers
// whatever host a request names, so the app reaches it through the JVM settings
// http.proxyHost/http.proxyPort. Run: java feed.FeedServer <folder> [port]
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FeedServer {

    /** The path of every request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final File folder;
    private final HttpServer server;

    public FeedServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        System.out.println("Feed server on 127.0.0.1:" + server.port() + " serving " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        System.out.println("feed server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = exchange.getRequestURI().getAuthority();
        }
        byte[] body;
        String type;
        File file = new File(folder, path.substring(1));
        if (path.equals("/") || path.endsWith(".xml") || path.endsWith(".rss")) {
            body = feed(host).getBytes(StandardCharsets.UTF_8);
            type = "application/rss+xml; charset=utf-8";
        } else if (!path.substring(1).contains("/") && audioType(file) != null) {
            body = Files.readAllBytes(file.toPath());
            type = audioType(file);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String audioType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return file.isFile() && type != null && type.startsWith("audio/") ? type : null;
    }

    private String feed(String host) throws IOException {
        File[] files = folder.listFiles(f -> audioType(f) != null);
        Arrays.sort(files);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n<title>" + escape(folder.getName()) + "</title>\n");
        for (File file : files) {
            String name = file.getName();
            String url;
            try {
                url = new URI("http", host, "/" + name, null, null).toASCIIString();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            xml.append("<item>\n<title>").append(escape(name.replaceFirst("\\.[^.]*$", ""))).append("</title>\n")
                    .append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(audioType(file)).append("\"/>\n")
                    .append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC))).append("</pubDate>\n");
            int seconds = wavSeconds(file);
            if (seconds >= 0) {
                xml.append("<itunes:duration>").append(seconds).append("</itunes:duration>\n");
            }
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** A plain WAV file's length in seconds from its header's byte rate; -1 for other files. */
    private static int wavSeconds(File file) throws IOException {
        if (!file.getName().endsWith(".wav") || file.length() < 44) {
            return -1;
        }
        byte[] header = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(header);
        }
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        return byteRate > 0 ? (int) ((file.length() - 44) / byteRate) : -1;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
