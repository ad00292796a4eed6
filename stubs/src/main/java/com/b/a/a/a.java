/*
 * STAND-IN for the app's obfuscated asynchronous HTTP client (com.b.a.a.a); the served async-http
 * library has other signatures. A small working client over HttpURLConnection: a(name, value) sets a
 * request header, a(url, handler) GETs, a(url, body, handler) POSTs the body; each request runs on a
 * worker thread and its result reaches the handler (com.b.a.a.g) on the main thread.
 */
package com.b.a.a;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a {

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	/** Sets a header sent with every later request of this client. */
	public void a(String name, String value) {
		headers.put(name, value);
	}

	public void a(String url, g handler) {
		request(url, null, handler);
	}

	public void a(String url, String body, g handler) {
		request(url, body, handler);
	}

	/** A null handler ignores the result. No connection: the handler's onFailure(null, 0). */
	private void request(final String url, final String body, final g handler) {
		final Map<String, String> sent = new LinkedHashMap<String, String>(headers);
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				byte[] response = null;
				int status = 0;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					for (Map.Entry<String, String> header : sent.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
					if (body != null) {
						connection.setDoOutput(true);
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					status = connection.getResponseCode();
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; in != null && (n = in.read(buffer)) > 0;) {
						bytes.write(buffer, 0, n);
					}
					response = bytes.toByteArray();
					connection.disconnect();
				} catch (Exception e) {
					status = 0;
				}
				if (handler != null) {
					handler.deliver(response, status);
				}
			}
		});
	}
}
