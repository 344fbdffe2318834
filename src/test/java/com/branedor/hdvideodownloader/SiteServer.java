package com.branedor.hdvideodownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Plays the video sites in the tests: a local HTTP server that serves what is put at a path, and the proxy for the sites' fixed host names. */
class SiteServer
{
	private final HttpServer server;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
	private final Set<String> withoutLength = ConcurrentHashMap.newKeySet();

	SiteServer() throws IOException
	{
		// Port 0 takes any free port, which put reports back in each address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = bodies.get(path);
			if(body == null)
			{
				// -1 sends no body at all.
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				// With HttpServer a length of 0 means a chunked body, so the client gets no
				// Content-Length.
				exchange.sendResponseHeaders(200, withoutLength.contains(path) ? 0 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	/** Serves body at path, with its length, or chunked and so without a length. */
	String put(String path, byte[] body, boolean withLength)
	{
		bodies.put(path, body);
		if(!withLength)
		{
			withoutLength.add(path);
		}
		// The address to load; path must start with a slash.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	String put(String path, String page)
	{
		return put(path, page.getBytes(), true);
	}

	/** Sends plain http requests for other hosts to this server, as their proxy. */
	void proxyOtherHosts()
	{
		// These properties route plain http connections only, and stay set until stop clears them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	void stop()
	{
		// Cleared so that a later test's connections are not sent to a server that has stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while(!done.getAsBoolean())
		{
			// Fails the test once ten seconds have passed without done becoming true.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Idling after each sleep lets callbacks posted from download threads run.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
