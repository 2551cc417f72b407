/*
 * Checks how BULKDOWNLOADTICKET groups the requested files into tickets. Each test first stores
 * outputs on a rep, then asks for them through that rep's reference. It compares the reply reduced
 * to one line per ticket: the filenames array, a space, then the referencedObjectIDs array.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import static com.lanvebex.doentitywebservices.v2.TestServer.REF1;
import static com.lanvebex.doentitywebservices.v2.TestServer.REF4;
import static com.lanvebex.doentitywebservices.v2.TestServer.REP1;
import static com.lanvebex.doentitywebservices.v2.TestServer.REP4;
import static com.lanvebex.doentitywebservices.v2.TestServer.add;
import static com.lanvebex.doentitywebservices.v2.TestServer.ok;
import static com.lanvebex.doentitywebservices.v2.TestServer.q;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonArray;

import org.junit.jupiter.api.Test;

/** How BULKDOWNLOADTICKET splits the files it is asked for into tickets. */
class ENODerivedOutputEntityBulkDownloadTicketTest
{
	/**
	 * Builds one derivedOutputs element for a reference. files is spliced in raw as
	 * {'id','filename'} objects.
	 */
	private static String entry(String reference, String files)
	{
		return q("{'id':'do','referencedObject':{'id':'%s','type':'VPMReference','source':'test','relativePath':'/'},'derivedOutputfiles':[%s]}", reference, files);
	}

	/** The data of the reply, as "filenames referencedObjectIDs" per ticket. */
	private static String tickets(String... entries) throws Exception
	{
		// The entries have already been converted by q, so the outer JSON is written with real
		// quotes. The export SecurityContext is always sent.
		JsonArray data = ok("POST", "BULKDOWNLOADTICKET", "{\"derivedOutputs\":[" + String.join(",", entries) + "]}", "SecurityContext", "vplm::EXPORT").getJsonArray("data");
		StringBuilder tickets = new StringBuilder();
		// JsonArray's text form, such as ["same.stl"], is what the expected strings produce once q
		// turns ' into ".
		for (int i = 0; i < data.size(); i++)
			tickets.append(data.getJsonObject(i).get("filenames")).append(' ').append(data.getJsonObject(i).get("referencedObjectIDs")).append('\n');
		return tickets.toString();
	}

	@Test
	void stepFileIdsKeepTheirWholeFormat() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'model214.stp','format':'STEP_AP214'},{'filename':'model203.stp','format':'STEP_AP203'}");
		// Formats that contain an underscore, such as STEP_AP214, still pair with their ids. Both
		// files land in a single ticket for REF1.
		assertEquals(q("['model214.stp','model203.stp'] ['%s']\n", REF1),
				tickets(entry(REF1, "{'id':'STEP_AP214_model','filename':'model214.stp'},{'id':'STEP_AP203_model','filename':'model203.stp'}")));
	}

	@Test
	void aRepeatedFileNameGetsItsOwnTicket() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'same.stl','format':'stl'}");
		add(REP4, "CE4B01", "{'filename':'same.stl','format':'stl'}");
		// The same file name under two references gives two tickets, one for each reference.
		assertEquals(q("['same.stl'] ['%s']\n['same.stl'] ['%s']\n", REF1, REF4),
				tickets(entry(REF1, "{'id':'STL_same','filename':'same.stl'}"), entry(REF4, "{'id':'STL_same','filename':'same.stl'}")));
	}

	@Test
	void aDOFIDFileGetsItsOwnTicket() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'dofid.stl','format':'stl'}");
		// The second file id does not begin with a format. It gives a second ticket whose
		// referencedObjectIDs holds REP1 rather than REF1.
		assertEquals(q("['dofid.stl'] ['%s']\n['dofid.stl'] ['%s']\n", REF1, REP1),
				tickets(entry(REF1, "{'id':'STL_dofid','filename':'dofid.stl'},{'id':'dofid42','filename':'dofid.stl'}")));
	}

	@Test
	void aBadReferenceIdIsRecordedAndTheOtherEntriesServed() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'served.stl','format':'stl'}");
		// REF1 without its first character names no object. That entry yields no ticket, yet the
		// reply is still 200 and carries the other entry's ticket.
		assertEquals(q("['served.stl'] ['%s']\n", REF1),
				tickets(entry(REF1.substring(1), "{'id':'STL_lost','filename':'lost.stl'}"), entry(REF1, "{'id':'STL_served','filename':'served.stl'}")));
	}
}
