// Stand-in for the PLM platform's IENODerivedOutputEntityManager: the type its derived output modules know the plug-in's manager by.
package com.lanvebex.derivedoutput.dointerfaces;

public interface IENODerivedOutputEntityManager {
}
