/*
 * Exercises each derived output endpoint over real HTTP, against the server that TestServer starts
 * once in its static initializer. Most tests first store outputs with add, which posts
 * addDerivedOutputsOnReps. They then read the store back through sync or syncKeys, which post
 * getDerivedOutputSyncStatus and give a streamsync of "true", "false" or "notfound". The store is
 * shared by every test and most of them write on REP1, so each test uses file names of its own and
 * does not depend on the order in which JUnit runs the tests.
 */
package com.lanvebex.doentitywebservices.v2;

import static com.lanvebex.doentitywebservices.v2.TestServer.REF1;
import static com.lanvebex.doentitywebservices.v2.TestServer.REP1;
import static com.lanvebex.doentitywebservices.v2.TestServer.add;
import static com.lanvebex.doentitywebservices.v2.TestServer.call;
import static com.lanvebex.doentitywebservices.v2.TestServer.json;
import static com.lanvebex.doentitywebservices.v2.TestServer.ok;
import static com.lanvebex.doentitywebservices.v2.TestServer.q;
import static com.lanvebex.doentitywebservices.v2.TestServer.sync;
import static com.lanvebex.doentitywebservices.v2.TestServer.syncKeys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.platform.Launcher;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/** One test per endpoint, through HTTP. */
class ENODerivedOutputEntityServicesImplTest
{
	@Test
	void getCheckinTicketGivesATicketForTheFiles() throws Exception
	{
		// The ticket text is expected to carry the requested count, here "files=3".
		JsonObject reply = ok("GET", "getCheckinTicket?type=STL&fileCount=3", null);
		assertTrue(reply.getString("ticket").contains("files=3"), reply.toString());
		// The checkin ticket points at the FCS URL with "/checkin" appended, unlike the download
		// ticket, which gets the bare URL.
		assertEquals(Launcher.fcsUrl() + "/checkin", reply.getString("ticketURL"));
	}

	@Test
	void getCheckinTicketRefusesZeroFiles() throws Exception
	{
		// call is used instead of ok because ok would fail on anything but 200. A count of zero
		// must give 500, both as the HTTP status and as "statuscode" in the JSON body.
		HttpResponse<String> response = call("GET", "getCheckinTicket?type=STL&fileCount=0", null);
		assertEquals(500, response.statusCode());
		assertEquals(500, json(response).getInt("statuscode"));
	}

	@Test
	void addDerivedOutputsOnRepsStoresThem() throws Exception
	{
		// CE1B01 is the cestamp TestServer gives REP1, so the stored output reads as in sync.
		add(REP1, "CE1B01", "{'filename':'added.stl','format':'stl'}");
		assertEquals("true", sync(REP1, "added.stl", "stl"));
	}

	@Test
	void getDerivedOutputSyncStatusComparesTheCestamps() throws Exception
	{
		// Two outputs with different cestamps: CE1B01 equals REP1's and gives "true", while CE0000
		// does not and gives "false". A name never added gives "notfound".
		add(REP1, "CE1B01", "{'filename':'current.stl','format':'stl'}");
		add(REP1, "CE0000", "{'filename':'outdated.stl','format':'stl'}");
		// syncKeys returns the key array of the first rep, and the reply echoes the filename next
		// to its streamsync.
		JsonObject current = syncKeys(REP1, "{'filename':'current.stl','format':'stl'}").getJsonObject(0);
		assertEquals("current.stl", current.getString("filename"));
		assertEquals("true", current.getString("streamsync"));
		assertEquals("false", sync(REP1, "outdated.stl", "stl"));
		assertEquals("notfound", sync(REP1, "never.stl", "stl"));
	}

	@Test
	void getDerivedOutputDownloadTicketFromKeysNamesTheFiles() throws Exception
	{
		// Two keys are passed in one add call, comma separated inside the keys array.
		add(REP1, "CE1B01", "{'filename':'ticket1.stl','format':'stl'},{'filename':'ticket2.cgr','format':'cgr'}");
		JsonObject reply = ok("POST", "getDerivedOutputDownloadTicketFromKeys",
				q("{'reps':[{'id':'%s','keys':[{'filename':'ticket1.stl','format':'stl','title':'Left bracket'},{'filename':'ticket2.cgr','format':'cgr'}]}]}", REP1));
		assertEquals(List.of("ticket1.stl", "ticket2.cgr"), reply.getJsonArray("filenames").getValuesAs(JsonString::getString));
		// A key with a title is displayed as that title plus the extension of its file, so "Left
		// bracket" with ticket1.stl gives "Left bracket.stl". A key without a title keeps its file
		// name.
		assertEquals(List.of("Left bracket.stl", "ticket2.cgr"), reply.getJsonArray("displayfilenames").getValuesAs(JsonString::getString));
		assertTrue(reply.getString("ticket").contains("ticket1.stl"), reply.toString());
		assertEquals(Launcher.fcsUrl(), reply.getString("ticketURL"));
		// Here keys is a single object instead of an array, which must be refused with 400 and the
		// given error text.
		HttpResponse<String> notAnArray = call("POST", "getDerivedOutputDownloadTicketFromKeys", q("{'reps':[{'id':'%s','keys':{'filename':'ticket1.stl','format':'stl'}}]}", REP1));
		assertEquals(400, notAnArray.statusCode(), notAnArray.body());
		assertEquals("Can not read JSON Object attributes", json(notAnArray).getString("error"));
	}

	@Test
	void updateDerivedOutputsOnRepsRenamesTheFilesAfterTheRep() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'old.obj','format':'obj'}");
		assertEquals(true, ok("PATCH", "updateDerivedOutputsOnReps", q("{'reps':[{'id':'%s','cestamp':'CE1B01','keys':[{'filename':'old.obj','format':'obj'}]}]}", REP1)).getBoolean("success"));
		assertEquals("notfound", sync(REP1, "old.obj", "obj"));
		// The output is renamed after REP1's name "Bracket/Left", with "/" turned into "_", and it
		// keeps its extension.
		assertEquals("true", sync(REP1, "Bracket_Left.obj", "obj"));
	}

	@Test
	void removeDerivedOutputsOnRepsDeletesThem() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'removed.stl','format':'stl'},{'filename':'removed3d.stl','format':'stl'}");
		// With keys sent as an object instead of an array, the request gets 400 and nothing is
		// removed, as the next check confirms.
		assertEquals(400, call("PATCH", "removeDerivedOutputsOnReps", q("{'reps':[{'id':'%s','keys':{'filename':'removed.stl','format':'stl'}}]}", REP1)).statusCode());
		assertEquals("true", sync(REP1, "removed.stl", "stl"));
		assertEquals(true, ok("PATCH", "removeDerivedOutputsOnReps", q("{'reps':[{'id':'%s','keys':[{'filename':'removed.stl','format':'stl'}]}]}", REP1)).getBoolean("success"));
		// Removal must also succeed when removeFrom3DSpace=true is given as a query parameter.
		assertEquals(true, ok("PATCH", "removeDerivedOutputsOnReps?removeFrom3DSpace=true", q("{'reps':[{'id':'%s','keys':[{'filename':'removed3d.stl','format':'stl'}]}]}", REP1)).getBoolean("success"));
		assertEquals("notfound", sync(REP1, "removed.stl", "stl"));
		assertEquals("notfound", sync(REP1, "removed3d.stl", "stl"));
	}

	@Test
	void removeOfADFAStreamFallsBackToTheStoreAndAnswersSuccess() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'dfa.stl','format':'stl'}");
		// Even though the key carries a DOF_ID, the reply is success and the output disappears
		// from the store.
		assertEquals(true, ok("PATCH", "removeDerivedOutputsOnReps", q("{'reps':[{'id':'%s','keys':[{'filename':'dfa.stl','format':'stl','DOF_ID':'dof1'}]}]}", REP1)).getBoolean("success"));
		assertEquals("notfound", sync(REP1, "dfa.stl", "stl"));
	}

	@Test
	void bulkDownloadTicketNeedsTheExportRole() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'bulk.stl','format':'stl'}");
		// The file id STL_bulk is paired with the stored bulk.stl, and REF1 is the reference whose
		// rep, REP1, holds it.
		String request = q("{'derivedOutputs':[{'id':'do','referencedObject':{'id':'%s','type':'VPMReference','source':'test','relativePath':'/'},"
				+ "'derivedOutputfiles':[{'id':'STL_bulk','filename':'bulk.stl'}]}]}", REF1);
		// The SecurityContext header with vplm::EXPORT is passed as a name/value pair through
		// call's headers array.
		JsonObject ticket = ok("POST", "BULKDOWNLOADTICKET", request, "SecurityContext", "vplm::EXPORT").getJsonArray("data").getJsonObject(0);
		assertEquals("[\"bulk.stl\"]", ticket.getJsonArray("filenames").toString());
		assertEquals("[\"" + REF1 + "\"]", ticket.getJsonArray("referencedObjectIDs").toString());
		// The same request without that header must fail with 500.
		assertEquals(500, call("POST", "BULKDOWNLOADTICKET", request).statusCode());
	}
}
