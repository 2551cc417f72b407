// Stand-in for the PLM platform's ENODODFAAccess: the DFA service is another server, which holds no derived outputs here.
package com.lanvebex.derivedoutput.docommonservices;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.dopojo.ENODOInputReps;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.JsonObject;

import java.util.List;

import matrix.db.Context;

public class ENODODFAAccess {
	public ENODODFAAccess(Context context) {
	}

	/** True when a stream of the reps has a DOFID. */
	public boolean isForDFAService(Context context, List<ENODOInputReps> inputReps) {
		for (ENODOInputReps reps : inputReps) {
			for (IENODOStream stream : reps.getDOStreams()) {
				if (UIUtil.isNotNullAndNotEmpty(stream.getDOFID()))
					return true;
			}
		}
		return false;
	}

	/** null: none of the streams is held by DFA. */
	public JsonObject getDownloadTicket(List<IENODOStream> streams, boolean isBulk) {
		return null;
	}

	/** null: none of the derived outputs is held by DFA. */
	public String deleteDOs(List<ENODOInputReps> inputReps, boolean isBulk) {
		return null;
	}
}
