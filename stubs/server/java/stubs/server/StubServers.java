// Stand-ins for the servers the app calls, started in-process on 127.0.0.1 with one call,
// StubServers.start(), by tests and by the start example:
//  - https://127.0.0.1:18443/taxi_caller_api/1.12/  the taxi server (TaxiServer, TaxiOrders), with the key
//    for 127.0.0.1 in taxi-server.keystore, signed by the CA in ca.pem that the app trusts;
//  - http://127.0.0.1:18080/api/v1/                 the payment gateway (PaymentGate);
//  - http://127.0.0.1:18080/tmgeoservice/           the geocoder (Geocoder).
// Their data (companies, cities, crew types, tariffs, requirements, crews, news, addresses) is read from
// data/stub-data.json in the stubs/server directory on the file system: "stubs/server" under the working
// directory (the project root, as the tests run), else the working directory itself, else the directory
// named by the system property stubs.server.dir. State lives in memory and dies with stop().
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    public static final int TAXI_PORT = 18443;
    public static final int HTTP_PORT = 18080;
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static StubServers running;

    private final Object lock = new Object();
    private final List<JsonObject> received = new ArrayList<>();
    /** Daemon threads, so a test JVM that forgets stop() still ends. */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stub-server");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpsServer https;
    private final HttpServer http;
    private final TaxiServer taxi;
    private final PaymentGate gate;

    /** Starts the three stand-ins with fresh state; one already running in this JVM is stopped first. */
    public static synchronized StubServers start() {
        return start(findDir());
    }

    public static synchronized StubServers start(Path dir) {
        if (running != null)
            running.stop();
        try {
            running = new StubServers(dir);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stub servers did not start from " + dir.toAbsolutePath(), e);
        }
        return running;
    }

    private static Path findDir() {
        for (Path dir : new Path[]{Path.of("stubs", "server"), Path.of("."),
                Path.of(System.getProperty("stubs.server.dir", "stubs/server"))})
            if (Files.exists(dir.resolve("data").resolve("stub-data.json")))
                return dir;
        throw new IllegalStateException("no stubs/server/data/stub-data.json under " + Path.of("").toAbsolutePath());
    }

    private StubServers(Path dir) throws IOException, GeneralSecurityException {
        JsonObject data = JsonParser.parseString(Files.readString(dir.resolve("data").resolve("stub-data.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        taxi = new TaxiServer(lock, data, received);
        gate = new PaymentGate(lock, taxi, received);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("taxi-server.keystore"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", TAXI_PORT), 0);
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(TaxiServer.PREFIX, taxi);
        http.createContext(PaymentGate.PREFIX, gate);
        http.createContext(Geocoder.PREFIX, new Geocoder(lock, data, received));
        https.setExecutor(executor);
        http.setExecutor(executor);
        https.start();
        http.start();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
        synchronized (StubServers.class) {
            if (running == this)
                running = null;
        }
    }

    //region Test hooks
    /** The code last sent by SMS (also printed to stdout); null before any. */
    public String lastSmsCode() {
        synchronized (lock) {
            return taxi.lastSmsCode;
        }
    }

    /** The code waiting for the phone (its digits count); null when none is. */
    public String smsCode(String phone) {
        synchronized (lock) {
            return taxi.codeByPhone.get(TaxiServer.digits(phone));
        }
    }

    /** A session for the phone without the SMS round, as fast registration gives; returns the token. */
    public String login(String phone) {
        synchronized (lock) {
            return taxi.issueToken(TaxiServer.digits(phone), null);
        }
    }

    /** The gateway's pay switch: false (the default) declines every payment, true lets them through. */
    public void setPaymentsPaid(boolean paid) {
        gate.pay = paid;
    }

    /** The code last sent for binding a card (also printed to stdout); null before any. */
    public String lastCardCode() {
        synchronized (lock) {
            return gate.lastCardCode;
        }
    }

    /**
     * Copies of what the servers received, oldest first: {"call": the taxi method name, "METHOD path" at
     * the gateway or "geo method", "query", "body", "token", ...}; with a name, only those calls.
     */
    public List<JsonObject> received(String... calls) {
        synchronized (lock) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject call : received)
                if (calls.length == 0 || List.of(calls).contains(call.get("call").getAsString()))
                    copy.add(call.deepCopy());
            return copy;
        }
    }

    /** The ids of all orders, oldest first. */
    public List<Long> orderIds() {
        synchronized (lock) {
            return new ArrayList<>(taxi.orders.orders.keySet());
        }
    }

    /** The order as getOrderStateRequest answers it, without moving it on; null for an unknown id. */
    public JsonObject order(long id) {
        synchronized (lock) {
            TaxiOrders.Order order = taxi.orders.orders.get(id);
            return order != null ? taxi.orders.state(order).deepCopy() : null;
        }
    }

    /** The ids of the special transport bundles' orders, oldest first. */
    public List<Long> bundleOrderIds() {
        synchronized (lock) {
            List<Long> ids = new ArrayList<>();
            taxi.orders.bundles.values().forEach(bundle -> bundle.items.forEach(item -> ids.add(item.getAsJsonObject().get("id").getAsLong())));
            return ids;
        }
    }

    /** Moves the order (or a bundle's order) one step on, as a state request does. */
    public void advanceOrder(long id) {
        synchronized (lock) {
            if (taxi.orders.orders.containsKey(id))
                taxi.orders.advance(taxi.orders.orders.get(id));
            else
                taxi.orders.advanceBundleOrder(id);
        }
    }

    /** Runs the action on the live ClientInfo JSON of the phone (null when there is none), e.g. to set its balance. */
    public void withClient(String phone, Consumer<JsonObject> action) {
        synchronized (lock) {
            action.accept(taxi.clientByPhone.get(TaxiServer.digits(phone)));
        }
    }

    /** Runs the action on the live options of the company with the id (what getTaxiInfoRequest answers), e.g. to offer guides. */
    public void withCompanyInfo(String id, Consumer<JsonObject> action) {
        synchronized (lock) {
            action.accept(taxi.company(id).getAsJsonObject("info"));
        }
    }
    //endregion

    /** Runs the stand-ins until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StubServers servers = args.length > 0 ? start(Path.of(args[0])) : start();
        Runtime.getRuntime().addShutdownHook(new Thread(servers::stop));
        System.out.println("stub servers: https://127.0.0.1:" + TAXI_PORT + TaxiServer.PREFIX + ", http://127.0.0.1:"
                + HTTP_PORT + PaymentGate.PREFIX + ", http://127.0.0.1:" + HTTP_PORT + Geocoder.PREFIX);
        Thread.currentThread().join();
    }
}
