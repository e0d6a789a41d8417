// Stand-in for the maker's support server that SaveForm and GameState talk to (not the real service):
// it stores the save files and reports sent to it and hands the last sent save back.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class SupportServer
{
    private final HttpServer http;
    private final File folder;
    private final int version;

    /** Listens on 127.0.0.1:port, keeps what it receives under folder, answers version checks with version. */
    public SupportServer(int port, File folder, int version) throws IOException
    {
        this.folder = folder;
        this.version = version;
        folder.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        try
        {
            reply = answer(query(exchange.getRequestURI().getRawQuery()), body);
        }
        catch(RuntimeException | IOException ex)
        {
            reply = ("NG " + ex).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> map = new HashMap<>();
        if(raw == null)
            return map;
        for(String pair : raw.split("&"))
        {
            int p = pair.indexOf('=');
            if(p > 0)
                map.put(URLDecoder.decode(pair.substring(0, p), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(p + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private synchronized byte[] answer(Map<String, String> q, byte[] body) throws IOException
    {
        File save = new File(folder, "save.bin");
        if(q.containsKey("file"))
        {
            // One upload is all the chunks sent under one date: info first, then the save in order.
            String date = q.getOrDefault("date", "nodate").replaceAll("[^0-9A-Za-z._-]", "");
            File upload = new File(folder, date);
            upload.mkdirs();
            String file = q.get("file");
            Files.write(new File(upload, file + "-" + q.getOrDefault("index", "0") + ".bin").toPath(), body);
            if(file.equals("save"))
            {
                File whole = new File(upload, "save.bin");
                if(q.getOrDefault("index", "0").equals("0"))
                    Files.write(whole.toPath(), body);
                else
                    Files.write(whole.toPath(), body, StandardOpenOption.APPEND);
                Files.copy(whole.toPath(), save.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return "OK".getBytes(StandardCharsets.US_ASCII);
        }
        if(q.containsKey("load"))
        {
            if(!q.get("load").equals("save.bin") || !save.isFile())
                return "NG".getBytes(StandardCharsets.US_ASCII);
            byte[] data = Files.readAllBytes(save.toPath());
            if(q.containsKey("size"))
                return String.valueOf(data.length).getBytes(StandardCharsets.US_ASCII);
            int pos = Integer.parseInt(q.get("pos"));
            int len = Integer.parseInt(q.get("len"));
            if(pos < 0 || len < 0 || pos + len > data.length)
                return "NG".getBytes(StandardCharsets.US_ASCII);
            byte[] part = new byte[len];
            System.arraycopy(data, pos, part, 0, len);
            return part;
        }
        // Anything else is a check-in: logged, and answered with a status line and the current version.
        Files.write(new File(folder, "requests.log").toPath(),
            (q + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : "") + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ("OK\n" + version + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** java -cp target/classes server.SupportServer [port [folder [version]]] */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "target/server");
        int version = args.length > 2 ? Integer.parseInt(args[2]) : 100;
        SupportServer server = new SupportServer(port, folder, version);
        System.out.println("support server on http://127.0.0.1:" + server.getPort() + "/ storing in " + folder);
    }
}
