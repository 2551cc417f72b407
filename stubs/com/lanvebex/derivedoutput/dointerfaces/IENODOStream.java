// Stand-in for the PLM platform's IENODOStream: one derived output file of a representation.
package com.lanvebex.derivedoutput.dointerfaces;

public interface IENODOStream {
	String getPhysicalId();

	String getName();

	void setFileName(String fileName);

	String getFormat();

	void setFormat(String format);

	String getTitle();

	void setTitle(String title);

	void setDOID(String doId);

	String getDOFID();

	void setDOFID(String dofId);

	/** Whether the store holds this file and it was made from the object's current cestamp. */
	boolean getSynchroStatus();
}
