// Stand-in for the PLM platform's ENODOFactory: makes the derived output streams of a physical id.
package com.lanvebex.derivedoutput.dointerfaces;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.DerivedOutputManagementProvider;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;

public class ENODOFactory {
	public static IENODOStream CreateENODOStream(String physicalId) {
		return new Stream(physicalId);
	}

	private static class Stream implements IENODOStream {
		private final String _physicalId;
		private String _name;
		private String _format;
		private String _title;
		private String _doId;
		private String _dofId;

		Stream(String physicalId) {
			_physicalId = physicalId;
		}

		public String getPhysicalId() {
			return _physicalId;
		}

		public String getName() {
			return _name;
		}

		public void setFileName(String fileName) {
			_name = fileName;
		}

		public String getFormat() {
			return _format;
		}

		public void setFormat(String format) {
			_format = format;
		}

		public String getTitle() {
			return _title;
		}

		public void setTitle(String title) {
			_title = title;
		}

		public void setDOID(String doId) {
			_doId = doId;
		}

		public String getDOFID() {
			return _dofId;
		}

		public void setDOFID(String dofId) {
			_dofId = dofId;
		}

		public boolean getSynchroStatus() {
			try {
				INavBusObject object = () -> new Oxid(_physicalId);
				Boolean status = DerivedOutputManagementProvider.getDerivedOutputManagement().getDerivedOutputStreamKeysAndStatus_bulk(null, List.of(object))
						.get(new DerivedOutputStreamKey(_physicalId, _name, "xvl".equalsIgnoreCase(_format) ? "xv2" : _format, null));
				return Boolean.TRUE.equals(status);
			} catch (CommonWebException e) {
				return false;
			}
		}

		@Override
		public String toString() {
			return "[id = " + _physicalId + ", name = " + _name + ", format = " + _format + ", title = " + _title + ", DOID = " + _doId + ", DOFID = " + _dofId + "]";
		}
	}
}
