/*
 * Drives ENODerivedOutputEntityManager directly, in process, against the same store the HTTP tests
 * fill. Download tickets are built by queuing streams with addDOtoDownload, then calling
 * getDerivedOutputTicket, then reading writeResponseDownloadTicket. Other tests check the
 * requested keys that isKeyPresentInRequest matches, and the begin/add/end calls that assemble
 * entity keys for a rep.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import static com.lanvebex.doentitywebservices.v2.TestServer.REP1;
import static com.lanvebex.doentitywebservices.v2.TestServer.add;
import static com.lanvebex.platform.model.itf.DerivedOutputAttribute.createCEStampAttribute;
import static com.lanvebex.platform.model.itf.DerivedOutputAttribute.createFilenameAttribute;
import static com.lanvebex.platform.model.itf.DerivedOutputAttribute.createFormatAttribute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData;
import com.lanvebex.derivedoutput.dointerfaces.ENODOFactory;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.platform.Launcher;
import com.lanvebex.platform.model.itf.DerivedOutputAttribute;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;

import java.util.List;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** ENODerivedOutputEntityManager, as the endpoints and the platform's other modules use it. */
class ENODerivedOutputEntityManagerTest
{
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own Context.
	 */
	private final Context _context = new Context("tester", Set.of());

	/**
	 * Every stream made here belongs to REP1, where the tests store their outputs.
	 */
	private static IENODOStream stream(String filename, String format)
	{
		IENODOStream stream = ENODOFactory.CreateENODOStream(REP1);
		stream.setFileName(filename);
		stream.setFormat(format);
		return stream;
	}

	/**
	 * Asserts that the ticket call succeeded before reading its file names.
	 */
	private List<String> ticketFilenames(ENODerivedOutputEntityManager manager) throws Exception
	{
		assertTrue(manager.getDerivedOutputTicket(_context));
		return manager.writeResponseDownloadTicket().getFilenames();
	}

	@Test
	void otherModulesGetADownloadTicketForStreams() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'module.stl','format':'stl'}");
		ENODerivedOutputEntityManager manager = new ENODerivedOutputEntityManager();
		// true asks the manager to refuse streams that are out of sync; this one is in sync under
		// CE1B01.
		assertTrue(manager.addDOtoDownload(stream("module.stl", "stl"), true));
		assertTrue(manager.getDerivedOutputTicket(_context));
		DownloadTicketData ticket = manager.writeResponseDownloadTicket();
		assertEquals(List.of("module.stl"), ticket.getFilenames());
		assertEquals(Launcher.fcsUrl(), ticket.getActionURL());
	}

	@Test
	void addDOtoDownloadFoldsXVLAndSkipsUnsynchronizedStreamsWhenAsked() throws Exception
	{
		add(REP1, "CE1B01", "{'filename':'download.xvl','format':'xvl'}");
		add(REP1, "CE0000", "{'filename':'unsynchronized.stl','format':'stl'}");
		ENODerivedOutputEntityManager manager = new ENODerivedOutputEntityManager();
		// The format is given as "XVL" while the output was stored as xvl, and the stream is still
		// accepted.
		assertTrue(manager.addDOtoDownload(stream("download.xvl", "XVL"), true));
		// The CE0000 output is out of sync, so it is refused while the flag is true and accepted
		// at the next call with false.
		assertFalse(manager.addDOtoDownload(stream("unsynchronized.stl", "stl"), true));
		assertEquals(List.of("download.xvl"), ticketFilenames(manager));
		assertTrue(manager.addDOtoDownload(stream("unsynchronized.stl", "stl"), false));
		// Streams queued earlier stay queued, so the second ticket lists both files.
		assertEquals(List.of("download.xvl", "unsynchronized.stl"), ticketFilenames(manager));
	}

	@Test
	void isKeyPresentInRequestConsumesWhatItMatches()
	{
		ENODerivedOutputEntityManager manager = new ENODerivedOutputEntityManager();
		// Records one requested key: id "id", asked.stl, format stl.
		manager.addDOtoDownload("id", "asked.stl", "stl");
		Set<DerivedOutputAttribute> stored = Set.of(createFilenameAttribute("asked.stl"), createFormatAttribute("stl"), createCEStampAttribute("CE"));
		// A key whose attributes hold only the filename does not match, and neither does one with
		// another id.
		assertFalse(manager.isKeyPresentInRequest(new DerivedOutputStreamKey("id", "asked.stl", "stl", Set.of(createFilenameAttribute("asked.stl")))));
		assertFalse(manager.isKeyPresentInRequest(new DerivedOutputStreamKey("other", "asked.stl", "stl", stored)));
		// Only the full attribute set matches. Asking again then fails, because a match uses up
		// the requested key.
		assertTrue(manager.isKeyPresentInRequest(new DerivedOutputStreamKey("id", "asked.stl", "stl", stored)));
		assertFalse(manager.isKeyPresentInRequest(new DerivedOutputStreamKey("id", "asked.stl", "stl", stored)));
	}

	@Test
	void addOutputStreamIdAttributeAddsTheFormatOnce()
	{
		ENODerivedOutputEntityManager manager = new ENODerivedOutputEntityManager();
		// Builds one rep with one key that carries a format attribute, the source that
		// addOutputStreamIdAttribute copies into streamId.
		manager.beginRep();
		manager.addPhysicalId("id");
		manager.beginKey();
		manager.addAttribute(createFormatAttribute("stl"));
		manager.addKey("id", "id.stl", "stl");
		assertTrue(manager.addOutputStreamIdAttribute());
		// A second call adds nothing, and the count below confirms a single streamId of "stl".
		assertFalse(manager.addOutputStreamIdAttribute());
		Set<DerivedOutputAttribute> attributes = manager.getListDOEntityKeys(_context).get(0).getStreamAttributes();
		assertEquals(1, attributes.stream().filter(attribute -> attribute.getAttributeName().equals("streamId") && attribute.getAttributeValue().equals("stl")).count());
		manager.endKey();
		manager.beginKey();
		// A new key without a format attribute gets no streamId.
		assertFalse(manager.addOutputStreamIdAttribute(), "no format, no streamId");
	}
}
