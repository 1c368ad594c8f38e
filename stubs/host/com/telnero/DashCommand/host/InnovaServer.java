/*
 * Stand-in for the Innova server, on 127.0.0.1 at a free port. GET vehicle/subscriptions?vin=...
 * answers the plans stored for that VIN in stubs/host/innova_plans.json, or [] for an unknown VIN.
 */
package com.telnero.DashCommand.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class InnovaServer
{
	private final HttpServer server;

	public InnovaServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/vehicle/subscriptions", this::handle);
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		String vin = query != null && query.startsWith("vin=") ? URLDecoder.decode(query.substring(4), "UTF-8") : "";
		String reply;
		try
		{
			JSONObject plans = new JSONObject(new String(Files.readAllBytes(new File("stubs/host/innova_plans.json").toPath()), StandardCharsets.UTF_8));
			reply = plans.has(vin) ? plans.getJSONArray(vin).toString() : "[]";
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
