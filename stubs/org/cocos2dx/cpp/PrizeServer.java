// Stand-in for the game's prize server (http://api.lottery-service.example:9448), which is not
// rebuilt here: the JDK's HttpServer on a free loopback port. It serves the prize page and the three
// exchange endpoints from the prizes and codes that a run sets up, each used once. Runs point the
// JVM at it with http.proxyHost=127.0.0.1 and http.proxyPort=port().
package org.cocos2dx.cpp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PrizeServer
{
	private final HttpServer server;
	/** "eggs|imsi" or "award|imsi" -> prize level */
	private final Map<String, String> prizes = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Set<String> usedCodes = new HashSet<String>();
	/** the forms that the exchange endpoints received, in order */
	public final List<Map<String, String>> received = new CopyOnWriteArrayList<Map<String, String>>();

	public PrizeServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(URI.create(AppActivity.PAGE_URL).getPath(), exchange -> reply(exchange, "text/html",
				"<html><body><a href=\"exchange://1\">egg</a> <a href=\"exchange://2\">code</a>"
						+ " <a href=\"exchange://4\">wheel</a></body></html>"));
		server.createContext("/bwzAct/eggs/isExchange.php", level("eggs"));
		server.createContext("/bwzAct/award/isExchange.php", level("award"));
		server.createContext("/bwzAct/Exchange/isExchange.php", exchange -> {
			String code = form(exchange).get("awardCode");
			String answer;
			synchronized (this)
			{
				answer = codes.remove(code);
				if (answer != null)
					usedCodes.add(code);
				else
					answer = usedCodes.contains(code) ? "{\"status\":0}" : "{\"status\":-1}";
			}
			reply(exchange, "application/json", answer);
		});
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** endpoint "eggs" or "award": the level that imsi gets there, once */
	public synchronized void setPrize(String endpoint, String imsi, String level)
	{
		prizes.put(endpoint + "|" + imsi, level);
	}

	public synchronized void addCode(String code, int type, int number, String note)
	{
		codes.put(code, "{\"status\":1,\"type\":" + type + ",\"number\":" + number + ",\"note\":" + JSONObject.quote(note) + "}");
	}

	private HttpHandler level(String endpoint)
	{
		return exchange -> {
			String imsi = form(exchange).get("imsi");
			String level;
			synchronized (this)
			{
				level = prizes.remove(endpoint + "|" + imsi);
			}
			reply(exchange, "text/plain", level == null ? "0" : level);
		};
	}

	private Map<String, String> form(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		received.add(fields);
		return fields;
	}

	private static void reply(HttpExchange exchange, String type, String text) throws IOException
	{
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
