// Stand-in for the feed server, which can't be reached here. Start: java stubs/FeedServer.java PORT DATAFILE
// It serves page sayfaNo of bildirimAdet rows of DATAFILE (TARIH, a tab, OZET_DEGER a line), read on each request.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public static HttpServer start(int port, Path data) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/api/bildirimsonucyeni", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int count = param(query, "bildirimAdet"), first = param(query, "sayfaNo") * count;
            List<String> lines = Files.readAllLines(data);
            StringBuilder json = new StringBuilder("{");
            for (int i = first; i < Math.min(lines.size(), first + count); i++) {
                String[] fields = lines.get(i).split("\t", 2);
                json.append(String.format("%s\"row%d\":{\"TARIH\":%s,\"OZET_DEGER\":%s}", i > first ? "," : "", i - first,
                        quote(fields[0]), quote(fields.length > 1 ? fields[1] : "")));
            }
            byte[] body = json.append('}').toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static int param(String query, String name) {
        Matcher m = Pattern.compile("(^|&)" + name + "=(\\d+)").matcher(String.valueOf(query));
        return m.find() ? Integer.parseInt(m.group(2)) : 0;
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray())
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.append('"').toString();
    }
}
