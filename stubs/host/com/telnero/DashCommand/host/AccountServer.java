/*
 * Stand-in for the account server, on 127.0.0.1 at a free port. It keeps accounts in memory and
 * answers the account client's form POSTs with JSON: create, login, details, email, password,
 * devices (two per account; a third answers "capacity") and the feature catalogue of
 * stubs/host/features.json. It records no purchases: purchase validation and coupons always
 * refuse, so the purchase and licence checks stay in force.
 */
package com.telnero.DashCommand.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AccountServer
{
	public static final int DEVICES_PER_ACCOUNT = 2;

	private final HttpServer server;
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private int nextDeviceId = 1;

	public AccountServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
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

	/**
	 * Adds an account directly, as if it had been created earlier.
	 */
	public synchronized void addAccount(String username, String password, String email)
	{
		try
		{
			accounts.put(username, newAccount(username, email, "", "", "", "", false));
			passwords.put(username, password);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds a device to an account directly, as if another phone had added it.
	 */
	public synchronized void addDevice(String username, String uuid, String description)
	{
		try
		{
			accounts.get(username).getJSONArray("devices").put(device(uuid, description));
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String path = exchange.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		JSONObject answer;
		try
		{
			answer = answer(action, form);
		}
		catch (JSONException e)
		{
			answer = new JSONObject();
		}
		byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(reply);
		}
	}

	private synchronized JSONObject answer(String action, Map<String, String> form) throws JSONException
	{
		String username = form.getOrDefault("username", "");
		if (action.equals("features"))
			return ok().put("features", catalogue());
		if (action.equals("create_account"))
		{
			if (username.equals("") || form.getOrDefault("password", "").equals(""))
				return refuse("The username and password cannot be blank.");
			if (accounts.containsKey(username))
				return refuse("The username " + username + " is already taken.");
			accounts.put(username, newAccount(username, form.get("email"), form.get("name"), form.get("company"),
				form.get("address"), form.get("phone"), "1".equals(form.get("optin"))));
			passwords.put(username, form.get("password"));
			return ok().put("account", accounts.get(username));
		}
		if (!accounts.containsKey(username) || !passwords.get(username).equals(form.get("password")))
			return refuse("The username or password is incorrect.");
		JSONObject account = accounts.get(username);
		JSONArray devices = account.getJSONArray("devices");
		switch (action)
		{
		case "login":
			return ok().put("account", account);
		case "edit_details":
			for (String field : new String[] { "name", "company", "address", "phone" })
				account.put(field, form.getOrDefault(field, ""));
			account.put("optin", "1".equals(form.get("optin")));
			return ok().put("account", account);
		case "change_email":
			account.put("email", form.getOrDefault("email", ""));
			return ok().put("account", account);
		case "change_password":
			if (form.getOrDefault("new_password", "").equals(""))
				return refuse("The password cannot be blank.");
			passwords.put(username, form.get("new_password"));
			return ok().put("account", account);
		case "add_device":
			if (devices.length() >= DEVICES_PER_ACCOUNT)
				return new JSONObject().put("status", "capacity").put("devices", devices);
			devices.put(device(form.get("uuid"), form.get("description")));
			return ok().put("devices", devices);
		case "remove_device":
			for (int i = 0; i < devices.length(); i++)
			{
				if (String.valueOf(devices.getJSONObject(i).getInt("id")).equals(form.get("id")))
				{
					devices.remove(i);
					return ok().put("devices", devices);
				}
			}
			return refuse("That device is not on your account.");
		case "validate_purchase":
			return refuse("The purchase could not be validated.");
		case "redeem_coupon":
			return refuse("The coupon code is not valid.");
		default:
			return refuse("Unknown request " + action + ".");
		}
	}

	private JSONObject newAccount(String username, String email, String name, String company, String address,
			String phone, boolean optin) throws JSONException
	{
		return new JSONObject().put("username", username).put("email", email).put("name", name)
			.put("company", company).put("address", address).put("phone", phone).put("optin", optin)
			.put("devices", new JSONArray()).put("purchases", new JSONArray());
	}

	private JSONObject device(String uuid, String description) throws JSONException
	{
		return new JSONObject().put("id", nextDeviceId++).put("uuid", uuid).put("description", description);
	}

	private static JSONObject ok() throws JSONException
	{
		return new JSONObject().put("status", "ok");
	}

	private static JSONObject refuse(String message) throws JSONException
	{
		return new JSONObject().put("status", "error").put("message", message);
	}

	private static JSONArray catalogue() throws JSONException
	{
		try
		{
			return new JSONArray(new String(Files.readAllBytes(new File("stubs/host/features.json").toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("The feature catalogue cannot be read", e);
		}
	}
}
