package com.landano.dati;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Starts stubs/server.py once per test run and points the app at it (dati.api). */
final class Stub {
    static synchronized String up() throws Exception {
        String at = System.getProperty("dati.stub");
        if (at == null) {
            final Process p = new ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            at = "http://127.0.0.1:" + line.split(" ")[1];
            System.setProperty("dati.stub", at);
        }
        System.setProperty("dati.api", at);
        return at;
    }

    /** GET from the stub, as a test reads what arrived. */
    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(up() + path).openConnection();
        return Sync.read(c.getInputStream());
    }
}
