package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.derivedoutput.dointerfaces.IENODerivedOutputEntityManager;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.DerivedOutputAttribute;
import com.lanvebex.platform.model.itf.DerivedOutputManagementProvider;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;
import com.lanvebex.platform.model.itf.DownloadTicketData;
import com.lanvebex.platform.model.itf.IDerivedOutputManagement;
import com.lanvebex.platform.model.itf.IStreamPreCheckin;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.model.services.StreamManagementProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.TicketWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects derived output requests built through begin/add/end calls and forwards them in bulk to
 * the derived output management service. Instances keep per-request state and are not meant to be
 * shared across requests.
 */
public class ENODerivedOutputEntityManager implements IENODerivedOutputEntityManager
{

    protected final static Logger _log = LoggerFactory.getLogger(ENODerivedOutputEntityManager.class);

    protected final static String OutputStreamId = "streamId";

    /**
     * Constructor
     */
    public ENODerivedOutputEntityManager()
    {
        // All lists and the key map start empty so toString and the bulk calls work before any
        // representation is added; status and check-in ticket stay null until fetched.
        _sCurrentPhysicalId = "";
        _listPhysicalIds = new ArrayList<String>();

        _doEntityKeys = new ArrayList<DerivedOutputStreamKey>();
        _listKeysPhysicalIds = new ArrayList<String>();

        _doEntityAttributes = new ArrayList<Set<DerivedOutputAttribute>>();
        _receipt = "";

        // Each physical id maps to a list of keys, and each key is a set of wrapped attributes;
        // isKeyPresentInRequest consumes entries from this map.
        _mapKeysPerPhysicalid = new HashMap<String, List<Set<DerivedOutputAttributeWrapper>>>();

        _mapKeyStatus = null;

        _checkin_ticket = null;
    }

    /**
     * Print the manager content
     */
    public String toString()
    {
        StringBuffer defaultString = new StringBuffer();
        defaultString.append("Physical ids (unique): \n");
        defaultString.append(_listPhysicalIds.toString());
        defaultString.append("\n\n");
        defaultString.append("List of keys per physicalid: \n");
        Set<String> physicalIds = _mapKeysPerPhysicalid.keySet();
        for (String physicalId : physicalIds)
        {
            defaultString.append(physicalId);
            defaultString.append(": ");
            defaultString.append(_mapKeysPerPhysicalid.get(physicalId).toString());
            defaultString.append("\n");
        }
        defaultString.append("\n");
        defaultString.append("List of all keys: \n");
        for (DerivedOutputStreamKey key : _doEntityKeys)
        {
            defaultString.append(key.toString());
            defaultString.append("\n");
        }
        defaultString.append("\n");
        defaultString.append("List of physicalids of keys (same size as number of keys): \n");
        defaultString.append(_listKeysPhysicalIds.toString());
        defaultString.append("\n");
        defaultString.append("Attributes: \n");
        for (Set<DerivedOutputAttribute> attributeSet : _doEntityAttributes)
        {
            int total = attributeSet.size();
            int i = 0;
            for (DerivedOutputAttribute attribute : attributeSet)
            {
                i++;
                defaultString.append("[name = " + attribute.getAttributeName() + ", value = " + attribute.getAttributeValue() + ", kind = " + attribute.getAttributeKind() + "]");
                if (i < total)
                    defaultString.append(",");
            }
            defaultString.append("\n");
        }
        defaultString.append("\n");
        if (_receipt != null)
        {
            defaultString.append("Receipt: \n");
            defaultString.append(_receipt);
        }
        defaultString.append("\n");

        return defaultString.toString();
    }

    /********************************************************************************************************/
    /************                       Derived Output data construction                       **************/
    /********************************************************************************************************/
    /**
     * Start representation definition
     */
    public void beginRep()
    {
        // Must be called before beginKey/endKey, since endKey appends to this list and would throw
        // a NullPointerException otherwise.
        _currentKeysForPhysicalId = new ArrayList<Set<DerivedOutputAttributeWrapper>>();
    }

    /**
     * 
     * @param physicalId : physicalid of an input business object
     */
    public void addPhysicalId(String physicalId)
    {
        // The last id added becomes the one endRep files the keys under; adding twice before
        // endRep files them only under the second id, though both stay in _listPhysicalIds.
        _sCurrentPhysicalId = physicalId;
        _listPhysicalIds.add(physicalId);
    }

    public void endRep()
    {
        // A repeated physical id replaces its earlier key list rather than merging with it, while
        // _listPhysicalIds keeps both entries.
        _mapKeysPerPhysicalid.put(_sCurrentPhysicalId, _currentKeysForPhysicalId);
        _currentKeysForPhysicalId = null;
    }

    public void beginKey()
    {
        // Two parallel sets are filled by addAttribute: plain attributes, passed into the stream
        // key, and wrapped ones, used for request matching.
        _listCurrentAttributes = new HashSet<DerivedOutputAttribute>();
        _currentKey = new HashSet<DerivedOutputAttributeWrapper>();
    }

    public void endKey()
    {
        // The attribute set is stored even if addKey was never called, so _doEntityAttributes can
        // hold more entries than _doEntityKeys.
        _doEntityAttributes.add(_listCurrentAttributes);
        _listCurrentAttributes = null;

        _currentKeysForPhysicalId.add(_currentKey);
        _currentKey = null;
    }

    /**
     * 
     * @param physicalId : physicalid of the key
     * @param filename : filename of the key
     * @param format : format of the key
     */
    public void addKey(String physicalId, String filename, String format)
    {
        // The key holds the current attribute set itself, so attributes added after addKey but
        // before endKey (such as by addOutputStreamIdAttribute) still end up in it.
        DerivedOutputStreamKey key = new DerivedOutputStreamKey(physicalId, filename, format, _listCurrentAttributes);

        // Kept index-aligned with _doEntityKeys: one physical id per key, duplicates allowed.
        _listKeysPhysicalIds.add(physicalId);
        _doEntityKeys.add(key);
    }

    /**
     * Add a DO stream for read.
     * 
     * @param stream
     * @param checkSynchro : to check if the stream is synchronized
     */
    public boolean addDOtoDownload(IENODOStream stream, boolean checkSynchro)
    {
        if (stream == null)
            return false;

        String physicalId = stream.getPhysicalId();
        // A null or empty id skips the stream without error; callers only see the false return.
        if (physicalId == null || physicalId.isEmpty())
            return false;

        String streamName = stream.getName();

        String streamFormat = stream.getFormat();
        // XVL streams are requested under the xv2 format; the check is case-sensitive and throws
        // on a null format.
        if (streamFormat.equals("XVL"))
            streamFormat = "xv2";
        // With checkSynchro set, unsynchronized streams are left out and false is returned.
        if (checkSynchro && !stream.getSynchroStatus())
            return false;

        addDOtoDownload(physicalId, streamName, streamFormat);

        return true;
    }

    /**
     * Add a DO stream for read.
     * 
     * @param physicalId
     * @param fileName
     * @param format
     */
    public void addDOtoDownload(String physicalId, String fileName, String format)
    {
        _log.debug("addDOtoDownload id {}, filename {}, fromat {}", physicalId, fileName, format);
        // The full begin/add/end sequence for one key with filename and format attributes; callers
        // need no open representation or key.
        beginRep();
        addPhysicalId(physicalId);
        beginKey();
        addAttribute(DerivedOutputAttribute.createFilenameAttribute(fileName));
        addAttribute(DerivedOutputAttribute.createFormatAttribute(format));
        addKey(physicalId, fileName, format);
        endKey();
        endRep();
    }

    /**
     * 
     * @param attribute
     */
    public void addAttribute(DerivedOutputAttribute attribute)
    {
        // Only valid between beginKey and endKey; outside that both sets are null and this throws
        // a NullPointerException.
        _listCurrentAttributes.add(attribute);
        _currentKey.add(new DerivedOutputAttributeWrapper(attribute));
    }

    /**
     * Add getting format extension as streamId attribute.
     */
    public boolean addOutputStreamIdAttribute()
    {
        // Appends a streamId attribute carrying the format value to the open key, only when no
        // streamId is present yet (name compared ignoring case) and a non-empty format exists.
        boolean streamIdFound = false;
        boolean ret = false;
        String formatExtension = null;

        for (DerivedOutputAttribute attribute : this._listCurrentAttributes)
        {
            String attName = attribute.getAttributeName();
            if (attName.equalsIgnoreCase(OutputStreamId))
            {
                streamIdFound = true;
                continue;
            }
            if (attName.equals("format"))
                formatExtension = attribute.getAttributeValue();
        }

        // Returns true only when the attribute was added; an existing streamId or a missing format
        // gives false.
        ret = !streamIdFound;
        if (ret && formatExtension != null && !formatExtension.isEmpty())
        {
            //Add streamId attribute with format extension
            String strId = formatExtension;
            _log.debug("addOutputStreamIdAttribute {}", strId);
            addAttribute(DerivedOutputAttribute.createOptionalKeepAttribute(OutputStreamId, strId));
        }
        else
        {
            ret = false;
        }

        return ret;
    }

    /**
     * 
     * @param receipt
     */
    public void setReceipt(String receipt)
    {
        _receipt = receipt;
    }

    /********************************************************************************************************/
    /************                       Derived Output Keys Management                         **************/
    /********************************************************************************************************/
    public Map<String, List<Set<DerivedOutputAttributeWrapper>>> getMapPhysicalidKey()
    {
        return _mapKeysPerPhysicalid;
    }

    public Map<DerivedOutputStreamKey, Boolean> getKeyStatus()
    {
        return _mapKeyStatus;
    }

    /**
     * Check if key is present in input request
     * 
     * @param key
     * @return true if present in request, false if not
     */
    public boolean isKeyPresentInRequest(DerivedOutputStreamKey key)
    {
        // Matches the key against the requested keys of its physical id and consumes the first
        // match, so each requested key can be matched once.
        boolean bFound = false;

        String physicalId = key.getId();
        List<Set<DerivedOutputAttributeWrapper>> keys = _mapKeysPerPhysicalid.get(physicalId);
        if (keys != null)
        {
            Set<DerivedOutputAttribute> attributes = key.getStreamAttributes();

            for (Set<DerivedOutputAttributeWrapper> refAttributes : keys)
            {
                // A match needs every requested attribute to be found in the key; extra attributes
                // on the key are allowed. An empty requested set matches any key.
                int refCount = refAttributes.size();
                int foundCount = 0;
                for (DerivedOutputAttribute attribute : attributes)
                {
                    if (refAttributes.contains(new DerivedOutputAttributeWrapper(attribute)))
                    {
                        foundCount++;
                    }
                }
                if (foundCount == refCount)
                {
                    bFound = true;
                    // Removing here is safe only because the loop breaks right after.
                    keys.remove(refAttributes);
                    break;
                }

            }
            // Once all keys of an id are consumed the id is dropped, so later lookups for it
            // return false.
            if (keys.size() == 0)
                _mapKeysPerPhysicalid.remove(physicalId, keys);
        }
        return bFound;
    }

    /********************************************************************************************************/
    /************                              Derived Output data access                      **************/
    /********************************************************************************************************/
    /**
     * 
     * @param authToken : Security Context
     * @throws CommonWebException
     */
    public boolean getDerivedOutputTicket(Context authToken) throws CommonWebException
    {
        // The ticket covers all keys collected so far; a null result leaves the getters below on
        // their empty defaults.
        _downloadTicketData = DerivedOutputManagementProvider.getDerivedOutputManagement().getDerivedOutputTicket(authToken, _doEntityKeys);
        return _downloadTicketData != null;
    }

    /**
     * Get the internal download ticket (used by PLM)
     * 
     * @return return the internal _downloadTicketData
     */
    public DownloadTicketData getDownloadTicketData()
    {
        return _downloadTicketData;
    }

    /**
     * Get the download ticket if any
     * 
     * @return return the download ticket
     */
    public String getDownloadTicket()
    {
        // Returns an empty string, not null, when no ticket was fetched.
        String ticket = "";
        if (_downloadTicketData != null)
            ticket = _downloadTicketData.getTicket();

        return ticket;
    }

    /**
     * Get the URL download ticket if any
     * 
     * @return return the URL download ticket
     */
    public String getFcsURL()
    {
        String fcsURL = "";
        if (_downloadTicketData != null)
            fcsURL = _downloadTicketData.getFcsUrl();

        return fcsURL;
    }

    /**
     * Get the download files names if any
     * 
     * @return return list of the download files names
     */
    public List<String> getDownloadFileNames()
    {
        List<String> listFilesName;
        if (_downloadTicketData != null)
            listFilesName = _downloadTicketData.getFilenames();
        else
            listFilesName = new ArrayList<String>();

        return listFilesName;
    }

    /**
     * Build the TicketDownloadData for ENO from the internal internal _downloadTicketData
     * 
     * @throws CommonWebException if the ticket, the FCS URL or the file names are missing
     * @return the TicketDownloadData for ENO
     */
    public com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData writeResponseDownloadTicket() throws Exception
    {
        // The getters below never return null themselves, so the exception is thrown only if the
        // ticket data returns null fields; with no ticket, empty values are returned instead.
        _log.debug(" WriteResponseDownloadTicket - enter");
        com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData response = null;
        String downloadTicket = getDownloadTicket();
        String urlFCS = getFcsURL();
        List<String> filesName = getDownloadFileNames();

        if (downloadTicket != null && urlFCS != null && filesName != null)
            response = new com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData(downloadTicket, urlFCS, filesName);
        else
        {
            throw new CommonWebException("500", "Failed to get Download ticket");
        }
        return response;
    }

    /**
     * 
     * @param authToken
     * @param workspacePath
     * @param throwExceptionOnError
     * @throws CommonWebException
     */
    public void getCheckInTicket(Context authToken, String workspacePath, int throwExceptionOnError) throws CommonWebException
    {
        IStreamPreCheckin preCheckInService = StreamManagementProvider.getPrecheckinServices();
        // The store is resolved from the workspace path before the ticket is requested;
        // throwExceptionOnError is passed straight to the service.
        _checkin_ticket = preCheckInService.getCheckInTicket(authToken, preCheckInService.getStore(authToken, workspacePath), throwExceptionOnError);
    }

    public TicketWrapper getCheckinTicketWrapper()
    {
        return _checkin_ticket;
    }

    /********************************************************************************************************/
    /************              Derived Output interface operations for sever able                      **************/
    /********************************************************************************************************/
    /**
     * Create a list of INavBusObject from their physical ids list
     * 
     * @param context
     * @param listPhysicalId
     *            : is the mandatory physical id of source objects (Digital Mock-Up services guide)
     * @return A list of navigation business object fro the physical id list
     * @throws CommonWebException
     */
    private static List<INavBusObject> createNavBusObjectsFromPhysicalIds(Context context, List<String> listPhysicalId) throws CommonWebException
    {
        // The result follows the order of the returned oxids, which may differ in length from the
        // input when ids do not resolve.
        List<INavBusObject> listNavBusObject = new ArrayList<INavBusObject>(listPhysicalId.size());
        try
        {
            List<Oxid> listOxid = IdentificationServicesProvider.getOxidService().getOxidsFromPids(context, listPhysicalId);
            INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();

            for (Oxid oxid : listOxid)
            {
                INavBusObject navBusObject = navBusProvider.createNavBusObject(context, oxid);
                listNavBusObject.add(navBusObject);
            }
        }
        catch (Exception e)
        {
            // Any failure, including unresolved ids, is reported as one internal error with the
            // cause attached.
            throw new CommonWebException(CommonWebException.internal_ErrorCode, "Error during INavBusObject creation.", e);
        }

        return listNavBusObject;
    }

    /**
     * Create a map from the list of requested output streams by navigation business object asi needed
     * 
     * @param context
     * @return A map of requested output streams by navigation business object list
     * @throws CommonWebException
     */
    private Map<INavBusObject, List<Set<DerivedOutputAttribute>>> createMapNavBusObjectsAttribute(Context context) throws CommonWebException
    {
        Map<INavBusObject, List<Set<DerivedOutputAttribute>>> derivedOutputsAttributesByNavBusObject = new HashMap<INavBusObject, List<Set<DerivedOutputAttribute>>>();
        try
        {
            List<Oxid> listOxid = IdentificationServicesProvider.getOxidService().getOxidsFromPids(context, _listPhysicalIds);
            int size = listOxid.size();
            // Physical ids and oxids are paired by index, so a size mismatch is only logged and an
            // empty map is returned, leaving nothing for the bulk call to add.
            if (_listPhysicalIds.size() == size)
            {
                INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
                for (int i = 0; i < size; i++)
                {
                    String physicalId = _listPhysicalIds.get(i);
                    Oxid oxid = listOxid.get(i);

                    // A physical id added without endRep has no entry here, and size() then
                    // throws, which is wrapped as a CommonWebException.
                    List<Set<DerivedOutputAttributeWrapper>> listAttsSetWrapper = _mapKeysPerPhysicalid.get(physicalId);
                    int streamNumber = listAttsSetWrapper.size();
                    List<Set<DerivedOutputAttribute>> listAttsSet = new ArrayList<Set<DerivedOutputAttribute>>(streamNumber);
                    for (Set<DerivedOutputAttributeWrapper> attsSetWrapper : listAttsSetWrapper)
                    {
                        // The wrapped attributes are copied into plain attribute sets, the form
                        // the bulk service takes.
                        Set<DerivedOutputAttribute> attsSet = new HashSet<DerivedOutputAttribute>(attsSetWrapper.size());
                        attsSet.addAll(attsSetWrapper);
                        listAttsSet.add(attsSet);
                    }

                    INavBusObject navBusObject = navBusProvider.createNavBusObject(context, oxid);
                    derivedOutputsAttributesByNavBusObject.put(navBusObject, listAttsSet);
                }
            }
            else
                _log.error("inconsistency in derivedOutputsAttributesByNavBusObject");
        }
        catch (Exception e)
        {
            throw new CommonWebException(CommonWebException.internal_ErrorCode, "Error during INavBusObject creation.", e);
        }

        return derivedOutputsAttributesByNavBusObject;
    }

    /**
     * Interface to get the derived output files statuses
     * 
     * @param context
     * @param listPhysicalId
     *            : is the mandatory physical id of source objects (Digital Mock-Up services guide)
     * @return A map of derived output files statuses
     */
    public static Map<DerivedOutputStreamKey, Boolean> getDerivedOutputStatusWithPhysicalIds(Context context, List<String> listPhysicalId) throws CommonWebException
    {
        Map<DerivedOutputStreamKey, Boolean> status = null;

        IDerivedOutputManagement derivedOutputsServices = DerivedOutputManagementProvider.getDerivedOutputManagement();
        List<INavBusObject> listNavBusObject = createNavBusObjectsFromPhysicalIds(context, listPhysicalId);
        status = derivedOutputsServices.getDerivedOutputStreamKeysAndStatus_bulk(context, listNavBusObject);

        return status;
    }

    /**
     * Interface to get the derived output files statuses
     * 
     * @param authToken
     * @throws CommonWebException
     */
    public void getDerivedOutputStatusWithPhysicalIds(Context authToken) throws CommonWebException
    {
        // Caches the statuses so getKeyStatus can return them later; it stays null until this is
        // called.
        _mapKeyStatus = getDerivedOutputStatusWithPhysicalIds(authToken, _listPhysicalIds);
    }

    /**
     * Interface to add link to derived output files to needed source objects
     * 
     * @param context
     *            : authentication context
     * @throws CommonWebException
     */
    public void addDerivedOutputs(Context context) throws CommonWebException
    {
        IDerivedOutputManagement derivedOutputsServices = DerivedOutputManagementProvider.getDerivedOutputManagement();
        Map<INavBusObject, List<Set<DerivedOutputAttribute>>> derivedOutputsAttributesByNavBusObject = createMapNavBusObjectsAttribute(context);
        derivedOutputsServices.addDerivedOutputs_bulk(context, _receipt, derivedOutputsAttributesByNavBusObject);
    }

    /**
     * Interface to update derived output files linked to needed source objects
     * 
     * @param context
     *            : authentication context
     * @throws CommonWebException
     */
    public void updateDerivedOutputs(Context context) throws CommonWebException
    {
        IDerivedOutputManagement derivedOutputsServices = DerivedOutputManagementProvider.getDerivedOutputManagement();
        // Uses the same bulk add call as addDerivedOutputs.
        Map<INavBusObject, List<Set<DerivedOutputAttribute>>> derivedOutputsAttributesByNavBusObject = createMapNavBusObjectsAttribute(context);
        derivedOutputsServices.addDerivedOutputs_bulk(context, _receipt, derivedOutputsAttributesByNavBusObject);
    }

    /**
     * Interface to delete derived output files linked to needed source objects
     * 
     * @param authToken
     *            : authentication context
     * @throws CommonWebException
     */
     public void deleteDerivedOutputs(Context authToken) throws CommonWebException
     {
        IDerivedOutputManagement derivedOutputsServices = DerivedOutputManagementProvider.getDerivedOutputManagement();
        // Deletion is done by the full list of collected keys, not by the per-id map that
        // isKeyPresentInRequest consumes.
        derivedOutputsServices.deleteDerivedOutputs(authToken, _doEntityKeys);
     }

 
    /**
     * 
     * @param context
     * @return list of unique key on physicalID + filename + format
     */
    public List<DerivedOutputStreamKey> getListDOEntityKeys(Context context)
    {
        // Returns the internal list itself, so changes by the caller affect later bulk calls; the
        // context is unused.
        return this._doEntityKeys;
    }

    /**
     * For PLM to update DO filenames
     * 
     * @param context
     *            : authentication context
     * @param derivedOutputFilesToRename
     * @throws CommonWebException
     */
    public void updateFilesName(Context context, Map<DerivedOutputStreamKey, String> derivedOutputFilesToRename) throws CommonWebException
    {
        IDerivedOutputManagement derivedOutputsServices = DerivedOutputManagementProvider.getDerivedOutputManagement();
        derivedOutputsServices.updateFilesName(context, derivedOutputFilesToRename);
    }

    // Internal checkInTicket
    private TicketWrapper _checkin_ticket = null;
    // Internal list of business object attributes
    private String _sCurrentPhysicalId = null;
    private Set<DerivedOutputAttribute> _listCurrentAttributes = null;
    private Set<DerivedOutputAttributeWrapper> _currentKey = null;
    private List<Set<DerivedOutputAttributeWrapper>> _currentKeysForPhysicalId = null;

    // Internal list of table of elements
    private List<String> _listPhysicalIds = null;// unique list of physicalIds extracted from keys

    private List<String> _listKeysPhysicalIds = null;// redundant (correspond to keys) list of physicalIds extracted from keys
    private List<DerivedOutputStreamKey> _doEntityKeys = null;
    private List<Set<DerivedOutputAttribute>> _doEntityAttributes = null;
    private String _receipt = null;

    // Internal download ticket data
    private DownloadTicketData _downloadTicketData = null;

    // Key maps per physicalid
    private Map<String, List<Set<DerivedOutputAttributeWrapper>>> _mapKeysPerPhysicalid = null;

    // Map for the status
    private Map<DerivedOutputStreamKey, Boolean> _mapKeyStatus = null;

}
