// Stand-in for the push backend at m.push.example, which can't be had here: an HTTP server run
// in-process by the tests and the start, keeping the GCM IDs registered for each app id.
package example.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PushBackend implements HttpHandler
{
	private final Map<String, Set<String>> _registered = new HashMap<String, Set<String>>();
	private HttpServer _server;

	public void start(int port) throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/webservices/alert/", this);
		_server.start();
	}

	public void stop()
	{
		_server.stop(0);
	}

	public synchronized Set<String> getRegistered(String appId)
	{
		Set<String> ids = _registered.get(appId);
		return ids == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(ids);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		// /webservices/alert/register/<app id>/Android/<id>/true or /webservices/alert/change/<app id>/Android/<previous>/<new>
		String[] parts = exchange.getRequestURI().getPath().split("/");
		int status = 404;
		if (exchange.getRequestMethod().equals("POST") && parts.length == 8 && parts[5].equals("Android"))
		{
			if (!_registered.containsKey(parts[4]))
				_registered.put(parts[4], new LinkedHashSet<String>());
			Set<String> ids = _registered.get(parts[4]);
			if (parts[3].equals("register") && parts[7].equals("true"))
				status = 200;
			else if (parts[3].equals("change") && ids.remove(parts[6]))
				status = 200;
			if (status == 200)
				ids.add(parts[3].equals("register") ? parts[6] : parts[7]);
		}
		byte[] body = ("{\"status\":\"" + status + "\",\"message\":\"" + (status == 200 ? "OK" : "Inconnu") + "\"}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
