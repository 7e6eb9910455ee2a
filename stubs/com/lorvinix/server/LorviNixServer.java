/*
 * Stand-in for the LorviNix server (a game's push server, not rebuilt here): HTTPS on this
 * machine, taking POST <path>/<appKey>/<regId>/<type> with the form fields tk, ver and e. It
 * prints each request and answers 200.
 * Start: LorviNixServer <port> <PKCS12 key store, password "changeit">
 */
package com.lorvinix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The one handler takes the last three path segments as key, id and type, URL-decodes each form
 * field, then prints the line and queues it in received. A non-POST request, or a path that splits
 * into fewer than four parts, gets 404, and every response is sent with no body.
 */
public class LorviNixServer {
	/** Each request taken, as printed. */
	public static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	public static HttpsServer start(int port, String keyStorePath) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStorePath)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String[] path = exchange.getRequestURI().getPath().split("/");
				int status = 200;
				if (!"POST".equals(exchange.getRequestMethod()) || path.length < 4) {
					status = 404;
				} else {
					StringBuilder line = new StringBuilder("key=" + path[path.length - 3]
							+ " id=" + path[path.length - 2] + " type=" + path[path.length - 1]);
					for (String field : readBody(exchange).split("&")) {
						String[] pair = field.split("=", 2);
						line.append(' ').append(URLDecoder.decode(pair[0], "UTF-8")).append('=')
								.append(pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
					}
					System.out.println("LorviNix server: " + line);
					received.add(line.toString());
				}
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
		return body.toString("UTF-8");
	}

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("LorviNix server listening on https://localhost:" + server.getAddress().getPort() + "/token/");
	}
}
