package platform;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: an HTTP server on 127.0.0.1 that answers every request with a set body and keeps
 * what arrives.
 */
public class LoopbackServer implements AutoCloseable {

	public static class Request {
		public String path, query, token, body;
	}

	private final HttpServer server;
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private int next;
	public volatile String reply = "{\"ret\":0}";

	public LoopbackServer() throws Exception {
		this(0);
	}

	/** On the given port, 0 for a free one. */
	public LoopbackServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.path = exchange.getRequestURI().getPath();
			request.query = exchange.getRequestURI().getRawQuery();
			request.token = exchange.getRequestHeaders().getFirst("token");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			request.body = body.toString("UTF-8");
			byte[] answer = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
			requests.add(request);
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The next request to path whose body starts so (others are passed over), waiting up to 10 s; null if none came. */
	public Request take(String path, String bodyStart) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (; next < requests.size(); next++) {
				Request r = requests.get(next);
				if (r.path.equals(path) && r.body.startsWith(bodyStart)) {
					next++;
					return r;
				}
			}
		}
		return null;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
