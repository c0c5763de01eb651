// Stand-in for the SMS provider's server, for development: answers 200 to every message
// and prints it as "<from> -> <to>: <text>". Run: java stubs/SmsGateway.java [port]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class SmsGateway {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sms", exchange -> {
            // to, from, text: as com.df.sms.util.SMS sends them
            String[] q = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").split("&", 3);
            System.out.println(q[1].substring(5) + " -> " + q[0].substring(3) + ": " + q[2].substring(5));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
