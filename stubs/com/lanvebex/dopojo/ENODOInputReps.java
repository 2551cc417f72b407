// Stand-in for the PLM platform's ENODOInputReps: what a request says of one input object and what is read of its rep.
package com.lanvebex.dopojo;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ENODOInputReps {
	private String _physicalId;
	private String _repPhysicalId;
	private String _type;
	private String _cadOrigin;
	private String _vName;
	private String _source;
	private Map<String, List<String>> _mapformatToFilename;
	private final List<IENODOStream> _doStreams = new ArrayList<>();

	public String getPhysicalId() {
		return _physicalId;
	}

	public void setPhysicalId(String physicalId) {
		_physicalId = physicalId;
	}

	public void setRepPhysicalId(String repPhysicalId) {
		_repPhysicalId = repPhysicalId;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public void setCadOrigin(String cadOrigin) {
		_cadOrigin = cadOrigin;
	}

	public String getvName() {
		return _vName;
	}

	public void setvName(String vName) {
		_vName = vName;
	}

	public void setSource(String source) {
		_source = source;
	}

	public void setMapformatToFilename(Map<String, List<String>> mapformatToFilename) {
		_mapformatToFilename = mapformatToFilename;
	}

	public void addDOStream(IENODOStream doStream) {
		_doStreams.add(doStream);
	}

	public List<IENODOStream> getDOStreams() {
		return _doStreams;
	}

	@Override
	public String toString() {
		return "[physicalId = " + _physicalId + ", repPhysicalId = " + _repPhysicalId + ", type = " + _type + ", cadOrigin = " + _cadOrigin
				+ ", vName = " + _vName + ", source = " + _source + ", formats = " + _mapformatToFilename + ", streams = " + _doStreams + "]";
	}
}
