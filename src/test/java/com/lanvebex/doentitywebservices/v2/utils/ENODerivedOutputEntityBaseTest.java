/*
 * Checks the request parsing and input reading that every endpoint goes through. Bad requests are
 * posted to addDerivedOutputsOnReps and their error JSON is checked. Format and key lookups are
 * checked through add and the sync status endpoint. The last test runs in process: it builds an
 * ENODerivedOutputEntityRemove by hand, parses a request naming six objects, and checks which rep
 * ComputeInputBOAttributes picks for each one.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import static com.lanvebex.doentitywebservices.v2.TestServer.DOC;
import static com.lanvebex.doentitywebservices.v2.TestServer.REF1;
import static com.lanvebex.doentitywebservices.v2.TestServer.REF2;
import static com.lanvebex.doentitywebservices.v2.TestServer.REF3;
import static com.lanvebex.doentitywebservices.v2.TestServer.REF4;
import static com.lanvebex.doentitywebservices.v2.TestServer.REP1;
import static com.lanvebex.doentitywebservices.v2.TestServer.REP4;
import static com.lanvebex.doentitywebservices.v2.TestServer.REP_XCAD;
import static com.lanvebex.doentitywebservices.v2.TestServer.add;
import static com.lanvebex.doentitywebservices.v2.TestServer.call;
import static com.lanvebex.doentitywebservices.v2.TestServer.json;
import static com.lanvebex.doentitywebservices.v2.TestServer.q;
import static com.lanvebex.doentitywebservices.v2.TestServer.sync;
import static com.lanvebex.doentitywebservices.v2.TestServer.syncKeys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dopojo.ENODOInputReps;

import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** Request parsing and the reading of the input objects, which every endpoint rests on. */
class ENODerivedOutputEntityBaseTest
{
	/**
	 * The request's %s is filled with REP1. The status must appear both as the HTTP code and as
	 * "statuscode" in the body, next to the "error" message.
	 */
	private static void assertError(int status, String error, String request) throws Exception
	{
		HttpResponse<String> response = call("POST", "addDerivedOutputsOnReps", q(request, REP1));
		assertEquals(status, response.statusCode(), response.body());
		assertEquals(error, json(response).getString("error"));
		assertEquals(status, json(response).getInt("statuscode"));
	}

	@Test
	void badRequestsAnswerTheErrorJson() throws Exception
	{
		// Text that is not JSON gets 400. A rep without an id, a key without a format, and a
		// stream attribute of unknown kind each get 500.
		assertError(400, "Can not read JSON Input Stream", "not json");
		assertError(500, "Physical id not found", "{'reps':[{'keys':[]}]}");
		assertError(500, "Key not found", "{'reps':[{'id':'%s','keys':[{'filename':'noformat.stl'}]}]}");
		// The kind "Sometimes" is refused, while "Optional Keep" is accepted further down.
		assertError(500, "Invalid attribute format",
				"{'reps':[{'id':'%s','keys':[{'filename':'kind.stl','format':'stl','streamattrs':[{'name':'lod','val':'1','kind':'Sometimes'}]}]}]}");
	}

	@Test
	void xvlIsStoredAndReportedAsXv2() throws Exception
	{
		// The output is stored as xvl but queried as xv2. The reply reports xv2 and finds it in
		// sync.
		add(REP1, "CE1B01", "{'filename':'folded.xvl','format':'xvl'}");
		JsonObject key = syncKeys(REP1, "{'filename':'folded.xvl','format':'xv2'}").getJsonObject(0);
		assertEquals("xv2", key.getString("format"));
		assertEquals("true", key.getString("streamsync"));
	}

	@Test
	void aMissingFilenameIsFoundByStreamIdOrStreamAttributes() throws Exception
	{
		// Keys without a filename must still be found, either by streamId or by their whole
		// streamattrs set.
		add(DOC, "CED001", "{'filename':'byid.xvl','format':'xvl','streamId':'XVL'},"
				+ "{'filename':'byattrs.stl','format':'stl','streamattrs':[{'name':'lod','val':'2','kind':'Optional Keep'}]}");
		assertEquals("true", sync(DOC, "{'format':'xvl','streamId':'XVL'}"));
		assertEquals("true", sync(DOC, "{'format':'stl','streamattrs':[{'name':'lod','val':'2','kind':'Optional Keep'}]}"));
		// The same attribute with lod 3 instead of the stored 2 matches nothing.
		assertEquals("notfound", sync(DOC, "{'format':'stl','streamattrs':[{'name':'lod','val':'3','kind':'Optional Keep'}]}"));
	}

	@Test
	void computeInputBOAttributesPicksOneRepAndReadsIt() throws Exception
	{
		// The handler is built outside the HTTP path, so its manager and error list fields are set
		// by hand before parsing.
		Context context = new Context("tester", Set.of());
		ENODerivedOutputEntityRemove handler = new ENODerivedOutputEntityRemove(context, false);
		handler._doEntityManager = new ENODerivedOutputEntityManager();
		handler._errorHandler = new ArrayList<>();
		// Each of the six ids adds one rep entry followed by a comma. setLength drops the last
		// comma before "]}" closes the array.
		StringBuilder request = new StringBuilder("{'reps':[");
		for (String id : List.of(REF2, REF1, REF3, REF4, DOC, REP_XCAD))
			request.append(q("{'id':'%s','keys':[{'filename':'read.stl','format':'stl'}]},", id));
		request.setLength(request.length() - 1);
		// A return of 0 is what this test takes as a successful parse.
		assertEquals(0, handler.ParseJsonRequest(new ByteArrayInputStream(q(request + "]}").getBytes(StandardCharsets.UTF_8))));

		List<ENODOInputReps> inputs = handler.ComputeInputBOAttributes(context);
		// Six ids go in and five inputs come out, in request order without REF3. REF2 gives its
		// 3DPart rep REP_XCAD, REF1 gives REP1, REF4 gives REP4, and DOC stays a Document.
		assertEquals(5, inputs.size(), "the reference with two shapes is skipped");
		assertTrue(inputs.get(0).toString().contains("repPhysicalId = " + REP_XCAD), "the 3DPart wins");
		assertTrue(inputs.get(1).toString().contains("repPhysicalId = " + REP1), "the single shape is taken");
		assertTrue(inputs.get(2).toString().contains("repPhysicalId = " + REP4), "the drafting is ignored");
		assertEquals("Document", inputs.get(3).getType());
		assertTrue(inputs.get(1).toString().contains("cadOrigin = 3DEXPERIENCE"), inputs.get(1).toString());
		// The fifth input, REP_XCAD passed directly, reports cadOrigin XCAD. REF1's rep reports
		// 3DEXPERIENCE.
		assertTrue(inputs.get(4).toString().contains("cadOrigin = XCAD"), inputs.get(4).toString());
	}
}
