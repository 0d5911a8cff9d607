/*
 * Stand-in for the online highscore server: the game's own server cannot be had here. It listens
 * on this machine only, keeps the scores it is sent in memory, per score group and best first,
 * and answers with the ranking in the form GameCanvas.handleResponse reads.
 *
 * Start it with: java stubs/HighscoreServer.java [port]   (8099 if no port is given; the JAD's
 * ProvisionX-Highscore-Url points there)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

public class HighscoreServer implements HttpHandler
{
    // GameCanvas.sendRequest XORs the request after its header with this key
    public static final String KEY = "XOR_KEY_PLACEHOLDER";
    public static final String[] GROUPS = { "easy", "medium", "hard" };
    public static final String[] LABELS = { "Easy", "Medium", "Hard" };

    // score group -> Vector of { name, score, level }, best first, ten at the most
    private final Hashtable scores = new Hashtable();

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HighscoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("Highscore stand-in on http://127.0.0.1:" + port + "/");
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
        {
            request.write(b);
        }
        byte[] response;
        try
        {
            response = answer(request.toByteArray());
        }
        catch (Exception e)
        {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, response.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response);
        out.close();
    }

    // Request: int mode, UTF, UTF, then UTF name/value pairs XORed with KEY. Mode 1 sends a score.
    public synchronized byte[] answer(byte[] request) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int mode = in.readInt();
        in.readUTF();
        in.readUTF();
        byte[] key = KEY.getBytes();
        for (int i = request.length - in.available(); i < request.length; i++)
        {
            request[i] ^= key[i % key.length];
        }
        Hashtable params = new Hashtable();
        while (in.available() > 0)
        {
            params.put(in.readUTF(), in.readUTF());
        }
        if (mode == 1)
        {
            String group = (String) params.get("scoreGroup");
            String score = (String) params.get("score");
            Vector list = (Vector) scores.get(group);
            if (list == null)
            {
                list = new Vector();
                scores.put(group, list);
            }
            int rank = 0;
            while (rank < list.size() && Integer.parseInt(((String[]) list.elementAt(rank))[1]) >= Integer.parseInt(score))
            {
                rank++;
            }
            list.insertElementAt(new String[] { (String) params.get("playerName"), score, (String) params.get("ep-Macrospace-Level") }, rank);
            if (list.size() > 10)
            {
                list.removeElementAt(10);
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(4);
        out.writeInt(0);
        out.writeInt(GROUPS.length);
        for (int i = 0; i < GROUPS.length; i++)
        {
            Vector list = (Vector) scores.get(GROUPS[i]);
            out.writeUTF(LABELS[i]);
            out.writeInt(list == null ? 0 : list.size());
            for (int j = 0; list != null && j < list.size(); j++)
            {
                String[] entry = (String[]) list.elementAt(j);
                out.writeUTF(entry[0]);
                out.writeUTF(entry[1]);
                out.writeInt(1);
                out.writeUTF("Macrospace-Level");
                out.writeUTF(entry[2]);
            }
        }
        return buffer.toByteArray();
    }
}
