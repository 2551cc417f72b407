package com.lanvebex.doentitywebservices.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.platform.Launcher;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the launcher once, on a free port with the sample objects, and talks HTTP to its
 * derived output services.
 */
public final class TestServer
{
	public static final String REF1 = "aa000000000000000000000000000001";	// one 3DShape rep, REP1
	public static final String REF2 = "aa000000000000000000000000000002";	// a DraftingRepresentation rep, then a 3DPart rep
	public static final String REF3 = "aa000000000000000000000000000003";	// two 3DShape reps
	public static final String REF4 = "aa000000000000000000000000000004";	// a 3DShape rep, REP4, then a DraftingRepresentation rep
	public static final String REP1 = "bb000000000000000000000000000001";	// "Bracket/Left", cestamp CE1B01
	public static final String REP4 = "bb000000000000000000000000000041";	// named Cover/|"A"<1:2>*?\ with each of \ / : * ? " < > |
	public static final String REP_XCAD = "bb000000000000000000000000000022";	// the 3DPart rep of REF2, from XCAD
	public static final String DOC = "dd000000000000000000000000000001";

	/**
	 * Set once in the static block; every test class in the JVM reuses this one server and its
	 * store.
	 */
	public static final String SERVICES;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	static {
		try {
			// Port 0 lets the system pick a free port; the real one is read back from the first
			// connector.
			Server server = Launcher.start(0, Path.of("stubs/objects.json"));
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			SERVICES = "http://localhost:" + port + "/resources/v2/PLMDerivedOutputEntityWSAPI/derivedoutputentity_services/";
		} catch (Exception e) {
			// A failed start makes the class unusable, so every test using it fails instead of
			// running against no server.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The JSON text with ' for ", formatted with the arguments. */
	public static String q(String json, Object... args)
	{
		// Formatting comes before the swap, so a ' inside an argument becomes " too;
		// q("{'id':'%s'}", "x") gives {"id":"x"}. A literal % in the JSON must be written %%.
		return String.format(json, args).replace('\'', '"');
	}

	public static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(SERVICES + path)).header("Content-Type", "application/json")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		// headers() takes name, value pairs and rejects an empty array, hence the check.
		if (headers.length > 0)
			request.headers(headers);
		return CLIENT.send(request.build(), BodyHandlers.ofString());
	}

	public static JsonObject json(HttpResponse<String> response)
	{
		return Json.createReader(new StringReader(response.body())).readObject();
	}

	/** The JSON reply of a call that must answer 200. */
	public static JsonObject ok(String method, String path, String body, String... headers) throws Exception
	{
		HttpResponse<String> response = call(method, path, body, headers);
		// The body is the failure message, so a failed call shows the server's error text.
		assertEquals(200, response.statusCode(), response.body());
		return json(response);
	}

	/** Adds derived outputs, given as JSON keys, on one rep with the cestamp. */
	public static void add(String id, String cestamp, String keys) throws Exception
	{
		// keys is pasted inside [ ], so several keys are passed as "{...},{...}".
		assertEquals(true, ok("POST", "addDerivedOutputsOnReps", q("{'reps':[{'id':'%s','cestamp':'%s','keys':[%s]}]}", id, cestamp, keys)).getBoolean("success"));
	}

	/** The sync status reply's keys for one rep. */
	public static JsonArray syncKeys(String id, String keys) throws Exception
	{
		// Only the first rep of the reply is read; the request always names exactly one.
		return ok("POST", "getDerivedOutputSyncStatus", q("{'reps':[{'id':'%s','keys':[%s]}]}", id, keys)).getJsonArray("reps").getJsonObject(0).getJsonArray("keys");
	}

	/** The sync status of one key: "true", "false" or "notfound". */
	public static String sync(String id, String key) throws Exception
	{
		JsonArray keys = syncKeys(id, key);
		// Exactly one key must come back, so a key that matches several stored outputs fails here.
		assertEquals(1, keys.size(), keys.toString());
		return keys.getJsonObject(0).getString("streamsync");
	}

	/** The sync status of the output stored under the file name and format. */
	public static String sync(String id, String filename, String format) throws Exception
	{
		return sync(id, q("{'filename':'%s','format':'%s'}", filename, format));
	}
}
