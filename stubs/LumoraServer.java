// STAND-IN: not the Lumora server, which is a game's server and is not rebuilt here. This plain replacement lets the
// client run: HTTP and TCP on localhost, the client's framing and key exchange, and command scripts written as text in a
// folder (one command a line), turned into the binary form that NinePatch.runScript reads. It prints each message.
// Run: java stubs/LumoraServer.java FOLDER HTTP_PORT TCP_PORT

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LumoraServer {
    static final String PLACEHOLDER_UID = "0123456789abcdef";
    static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|#.*|\\S+");

    final File folder;
    final KeyPair rsa;
    final Map<String, Session> httpSessions = new ConcurrentHashMap<>();
    final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    /** Every line printed, for whoever watches the stand-in. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    HttpServer http;
    ServerSocket tcp;

    static final class Session {
        byte[] key;
    }

    public LumoraServer(File folder) throws Exception {
        this.folder = folder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.rsa = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        new LumoraServer(new File(args[0])).start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    public void start(int httpPort, int tcpPort) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", exchange -> {
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                String uid = in.readUTF();
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                Session session = httpSessions.computeIfAbsent(uid, u -> new Session());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(body);
                for (byte[] answer : answer(session, uid, message, httpSessions)) {
                    out.writeInt(answer.length);
                    out.write(answer);
                }
                exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
                try (OutputStream os = exchange.getResponseBody()) {
                    body.writeTo(os);
                }
            } catch (Exception e) {
                print("bad request: " + e);
                exchange.sendResponseHeaders(400, -1);
            }
        });
        http.start();
        tcp = new ServerSocket(tcpPort, 50, local);
        new Thread(this::accept).start();
        print("listening: http " + http.getAddress().getPort() + ", tcp " + tcp.getLocalPort() + ", scripts in " + folder);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
        closeSockets();
    }

    /** Closes every TCP connection, as a server that goes away would. */
    public void closeSockets() throws IOException {
        synchronized (sockets) {
            for (Socket s : sockets) {
                s.close();
            }
            sockets.clear();
        }
    }

    void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                sockets.add(socket);
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            String uid = in.readUTF();
            print("tcp connection: uid " + uid);
            Session session = new Session();
            while (true) {
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                for (byte[] answer : answer(session, uid, message, null)) {
                    out.writeInt(answer.length);
                    out.write(answer);
                }
                out.flush();
            }
        } catch (Exception e) {
            print("tcp connection closed");
        }
    }

    void print(String line) {
        System.out.println("[stand-in] " + line);
        printed.add(line);
    }

    /** Reads one client message and returns the answers, deflated, and encrypted when the message was. */
    List<byte[]> answer(Session session, String uid, byte[] raw, Map<String, Session> sessions) throws Exception {
        byte[] message = raw;
        boolean encrypted = false;
        // An encrypted message decrypts with its session's key; over HTTP, a client that took another uid (115) keeps its key.
        List<Session> known = new ArrayList<>(Collections.singletonList(session));
        if (sessions != null) {
            known.addAll(sessions.values());
        }
        for (Session s : known) {
            if (!encrypted && s.key != null && raw.length > 0 && raw.length % 16 == 0) {
                try {
                    message = aes(Cipher.DECRYPT_MODE, s.key, raw);
                    session.key = s.key;
                    encrypted = true;
                } catch (Exception e) {
                    message = raw;
                }
            }
        }
        List<byte[]> scripts = new ArrayList<>();
        if (message.length == 0) {
            return scripts;
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(message, 1, message.length - 1));
        switch (message[0]) {
        case 1: {
            session.key = null;
            encrypted = false;
            byte[] info = new byte[in.readInt()];
            in.readFully(info);
            List<Integer> cached = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--) {
                cached.add(in.readInt());
            }
            Collections.sort(cached);
            print("login: uid " + uid + ", info " + new String(info, "UTF-8") + ", cached ids " + cached);
            if (uid.equals(PLACEHOLDER_UID)) {
                String fresh = Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE);
                print("new uid: " + fresh);
                if (sessions != null) {
                    sessions.put(fresh, session);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(116);
                out.writeUTF(fresh);
                out.writeByte(115);
                out.writeUTF(fresh);
                scripts.add(bytes.toByteArray());
            }
            addScript(scripts, "login");
            scripts.add(keyScript());
            break;
        }
        case 2:
            print("log: " + in.readUTF());
            break;
        case 3:
            print("resource request: " + in.readInt());
            break;
        case 4: {
            int owner = in.readInt();
            int resource = in.readInt();
            print("load request: owner " + owner + ", resource " + resource + ", " + in.readLong() + (encrypted ? " (encrypted)" : ""));
            addScript(scripts, String.valueOf(resource));
            break;
        }
        case 5:
            print("refresh");
            break;
        case 104: {
            byte[] wrapped = new byte[in.readShort()];
            in.readFully(wrapped);
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            session.key = rsaCipher.doFinal(wrapped);
            encrypted = true;
            print("key exchange: uid " + uid + ", a session key of " + session.key.length + " bytes");
            break;
        }
        default:
            print("unknown message kind " + message[0]);
        }
        List<byte[]> answers = new ArrayList<>();
        for (byte[] script : scripts) {
            byte[] deflated = deflate(script);
            answers.add(encrypted ? aes(Cipher.ENCRYPT_MODE, session.key, deflated) : deflated);
        }
        return answers;
    }

    void addScript(List<byte[]> scripts, String name) throws IOException {
        File file = new File(folder, name + ".txt");
        if (file.exists()) {
            scripts.add(compile(file));
        } else {
            print("no script " + file);
        }
    }

    // Command 114: the stand-in's RSA key, exponent first, then modulus.
    byte[] keyScript() throws IOException {
        RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(114);
        for (byte[] part : new byte[][] {key.getPublicExponent().toByteArray(), key.getModulus().toByteArray()}) {
            out.writeShort(part.length);
            out.write(part);
        }
        return bytes.toByteArray();
    }

    /** Turns a script's text into bytes: bN sN iN lN a byte, short, int, long; "text" writeUTF; @file int length + bytes. */
    byte[] compile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String line : Files.readAllLines(file.toPath())) {
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                String t = m.group();
                char kind = t.charAt(0);
                String rest = t.substring(1);
                if (kind == '#') {
                    break;
                } else if (kind == '"') {
                    out.writeUTF(t.substring(1, t.length() - 1));
                } else if (kind == '@') {
                    byte[] data = Files.readAllBytes(new File(folder, rest).toPath());
                    out.writeInt(data.length);
                    out.write(data);
                } else if (kind == 'b') {
                    out.writeByte(Integer.parseInt(rest));
                } else if (kind == 's') {
                    out.writeShort(Integer.parseInt(rest));
                } else if (kind == 'i') {
                    out.writeInt(Integer.parseInt(rest));
                } else if (kind == 'l') {
                    out.writeLong(Long.parseLong(rest));
                } else {
                    throw new IOException(file + ": unknown token " + t);
                }
            }
        }
        return bytes.toByteArray();
    }

    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater())) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
