// Stand-in for the NPT (NAT punch-through) server that goblinNative registers with; not the real
// server. Run: java stubs/NptServer.java PORT (0 takes a free port). It binds 127.0.0.1, routes the
// line protocol described at the top of stubs/goblinNative.c between registered peers, and forgets
// a peer, telling the others, when its connection closes.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NptServer {
    record Peer(String id, String address, PrintWriter out) {
        void send(String line) {
            synchronized (out) {
                out.print(line + "\n");
                out.flush();
            }
        }
    }

    static final Map<String, Peer> peers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("NPT server stand-in listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        String address = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        Peer self = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.split(" ", -1);
                if (words[0].equals("REGISTER")) {
                    self = new Peer(words[1], address, out);
                    peers.put(self.id(), self);
                    System.out.println(self.id() + " registered from " + address);
                    self.send("REGISTERED");
                } else if (words[0].equals("CONNECT")) {
                    Peer target = peers.get(words[1]);
                    if (target == null) {
                        self.send("NOT_CONNECTED " + words[1]);
                    } else {
                        target.send("REQUEST " + self.id() + " " + self.address() + " " + words[2]);
                    }
                } else if (words[0].equals("ACCEPT") || words[0].equals("REJECT")) {
                    Peer caller = peers.get(words[1]);
                    if (caller != null) {
                        caller.send(words[0].equals("ACCEPT") ? "ACCEPTED " + self.id() + " " + self.address() : "REJECTED " + self.id() + " " + words[2]);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println(address + ": " + e);
        } finally {
            // the peer is forgotten before its socket closes, so a peer that saw the close sees it gone
            if (self != null && peers.remove(self.id(), self)) {
                System.out.println(self.id() + " left");
                for (Peer peer : peers.values()) peer.send("LEFT " + self.id());
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
