/*
 * Stores three ply files on REF4 and sends them to updateDerivedOutputsOnReps. It then checks
 * which names exist afterwards: the two names ending in a "_e" or "x_" part are replaced, and a
 * name already made from the rep's name stays.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import static com.lanvebex.doentitywebservices.v2.TestServer.REF4;
import static com.lanvebex.doentitywebservices.v2.TestServer.add;
import static com.lanvebex.doentitywebservices.v2.TestServer.ok;
import static com.lanvebex.doentitywebservices.v2.TestServer.q;
import static com.lanvebex.doentitywebservices.v2.TestServer.sync;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** updateFileNames: the new file names made from the rep's name. */
class ENODerivedOutputEntityUpdateTest
{
	@Test
	void filesAreRenamedAfterTheSanitizedRepName() throws Exception
	{
		// REF4's shape rep is named Cover/|"A"<1:2>*?\ and its files are stored on REF4
		String keys = "{'filename':'a_b_c_d_e.ply','format':'ply'},{'filename':'x_y.ply','format':'ply'},{'filename':'Cover___A__1_2____v2.ply','format':'ply'}";
		add(REF4, "CE4A01", keys);
		ok("PATCH", "updateDerivedOutputsOnReps", q("{'reps':[{'id':'%s','cestamp':'CE4A01','keys':[%s]}]}", REF4, keys));

		// Each of / | " < : > * ? \ becomes "_", so Cover/|"A"<1:2>*?\ gives Cover___A__1_2____.
		// Here it replaces the trailing "e" of a_b_c_d_e.
		assertEquals("true", sync(REF4, "a_b_c_d_Cover___A__1_2____.ply", "ply"));
		assertEquals("true", sync(REF4, "Cover___A__1_2____.ply", "ply"));
		assertEquals("true", sync(REF4, "Cover___A__1_2____v2.ply", "ply"));
		assertEquals("notfound", sync(REF4, "a_b_c_d_e.ply", "ply"));
		assertEquals("notfound", sync(REF4, "x_y.ply", "ply"));
	}
}
