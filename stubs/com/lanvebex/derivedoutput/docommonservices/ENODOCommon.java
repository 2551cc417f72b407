// Stand-in for the PLM platform's ENODOCommon: names of derived outputs and the reps of references.
package com.lanvebex.derivedoutput.docommonservices;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENODOCommon {
	private static final String V_NAME = "attribute[PLMEntity.V_Name]";
	private static final String REP_PHYSICALID = "from[VPMRepInstance].to.physicalid";

	private final Context _context;
	private final List<IENODOStream> _streams = new ArrayList<>();

	public ENODOCommon(Context context) {
		_context = context;
	}

	private static StringList selects(String select) {
		StringList selects = new StringList(1);
		selects.add(select);
		return selects;
	}

	/** The rep's V_Name followed by the extension. */
	public String computeDOTitle(String repPhysicalId, String fileExtension) throws MatrixException {
		return new BusinessObject(repPhysicalId).select(_context, selects(V_NAME)).getSelectData(V_NAME) + fileExtension;
	}

	/** Each reference's first rep; an object with no reps maps to itself. */
	public Map<String, String> getRepFromRef(List<String> referencePhysicalIds) throws MatrixException {
		Map<String, String> repOfReference = new HashMap<>();
		for (String physicalId : referencePhysicalIds) {
			StringList reps = new BusinessObject(physicalId).select(_context, selects(REP_PHYSICALID)).getSelectDataList(REP_PHYSICALID);
			repOfReference.put(physicalId, reps.isEmpty() ? physicalId : reps.get(0));
		}
		return repOfReference;
	}

	public void setFileExtension(List<IENODOStream> streams) {
		_streams.clear();
		_streams.addAll(streams);
	}

	/** The display name of each stream: its title followed by its file's extension, or else its file name. */
	public JsonArray generateDOFileName() {
		JsonArrayBuilder names = Json.createArrayBuilder();
		for (IENODOStream stream : _streams) {
			String fileName = stream.getName();
			if (UIUtil.isNotNullAndNotEmpty(stream.getTitle()))
				names.add(stream.getTitle() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ""));
			else
				names.add(fileName);
		}
		return names.build();
	}
}
