/* Stand-in for the app's own server (which cannot be had): the JDK's HTTP server at the address of
 * the setting wy93sy.server (HttpManager.Host, http://localhost:8093 by default). Each of the eleven
 * endpoints takes a form POST whose field "Data" is the request's JSON, AES-encrypted with the API
 * key, and answers StubData's JSON, AES-encrypted with the reply key (both as AESCode does it). It
 * also serves the IP lookup at /GetIp, the files that the data names at /files/, with Range, and the
 * stand-ins of the pay pages at /AliPay and /YeePay. */
package com.dorviria.stubserver;

import com.dorviria.http.HttpManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer implements HttpHandler {
    /** The seed data and files, from the project root. */
    static final File DIR = new File("stubs/com/dorviria/stubserver");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static HttpServer server;
    /** The state of the server that start() started. */
    private static StubData state;

    private final StubData data;

    private StubServer(StubData data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        if (!start()) {
            System.err.println("Address in use: " + HttpManager.Host);
            System.exit(1);
        }
        System.out.println("Server at " + HttpManager.Host);
    }

    /**
     * Starts the server in this JVM, once. Returns false when the address is already in use, as it
     * is when another class loader (or process) started it first; the app then talks to that one.
     */
    public static synchronized boolean start() throws Exception {
        if (server != null) {
            return true;
        }
        URI uri = URI.create(HttpManager.Host);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        } catch (BindException e) {
            return false;
        }
        String seed = new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), "UTF-8");
        state = new StubData(new JSONObject(seed), HttpManager.Host);
        http.createContext("/", new StubServer(state));
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        }));
        http.start();
        server = http;
        return true;
    }

    /**
     * The code last texted to mobile, as its owner reads it on the phone (a reset code is not in the
     * reply); null if none.
     */
    public static synchronized String textedCode(String mobile) {
        return state == null ? null : state.textedCode(mobile);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                file(exchange, path.substring(7));
            } else if (path.equals("/AliPay") || path.equals("/YeePay")) {
                payPage(exchange, path.substring(1));
            } else if (path.equals("/GetIp")) {
                send(exchange, 200, "您的IP：[" + exchange.getRemoteAddress().getAddress().getHostAddress() + "]");
            } else {
                Map<String, String> form = form(read(exchange.getRequestBody()) + "&" + exchange.getRequestURI().getRawQuery());
                String request = crypt(Cipher.DECRYPT_MODE, form.get("Data"), "YOUR_API_KEY", "YOUR_API_IV");
                if (request == null) {
                    send(exchange, 400, "Data does not decrypt");
                    return;
                }
                JSONObject reply = data.answer(path.substring(1), new JSONObject(request));
                send(exchange, 200, crypt(Cipher.ENCRYPT_MODE, reply.toString(), "YOUR_AES_KEY", "YOUR_AES_IV"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Sends a file of DIR/files, or from the byte that a Range header names. */
    private void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(DIR, "files"), name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, "Not found");
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).length() == 0 ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".html") ? "text/html; charset=UTF-8" : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, to - from + 1);
        byte[] bytes = new byte[(int) (to - from + 1)];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            in.readFully(bytes);
        } finally {
            in.close();
        }
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Plain stand-in for the pay services behind the app's pay pages (billing services that cannot
     * be had): a GET is the order's page, where no payment can be made; a POST, the app's question
     * for the outcome, answers "0", not paid.
     */
    private static void payPage(HttpExchange exchange, String service) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "0");
            return;
        }
        String no = String.valueOf(form(String.valueOf(exchange.getRequestURI().getRawQuery())).get("Order_No"));
        byte[] bytes = ("<html><head><meta charset=\"utf-8\"><title>" + service + "</title></head><body><p>订单 "
                + no.replaceAll("[^0-9A-Za-z]", "") + "</p><p>支付服务的替身：这里不能付款，请返回。</p></body></html>")
                .getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The fields of a form body or query string; the first of two with one name wins. */
    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            String name = at > 0 ? URLDecoder.decode(pair.substring(0, at), "UTF-8") : null;
            if (name != null && !fields.containsKey(name)) {
                fields.put(name, URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** AES/CBC/PKCS5Padding, Base64 text, each key and iv the MD5 digest of its name; null on failure. */
    private static String crypt(int mode, String text, String key, String iv) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(md5.digest(key.getBytes("UTF-8")), "AES"),
                    new IvParameterSpec(md5.digest(iv.getBytes("UTF-8"))));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
            }
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
