/*
 * Looks up derived output stream keys and their status flags for a list of physical ids. Each id
 * is resolved through the identification service to an Oxid, each Oxid becomes a navigation
 * business object, and the whole list goes to the derived output management service in one bulk
 * call. The class holds no state between calls.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.DerivedOutputManagementProvider;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;
import com.lanvebex.platform.model.itf.IDerivedOutputManagement;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class ENODerivedOutputEntityManagerForService
{
    private List<INavBusObject> createNavBusObjectsFromPhysicalIds(Context context, List<String> listPhysicalId) throws CommonWebException
    {
        // The list follows the order of the returned Oxid list, so an empty id list yields an
        // empty object list.
        List<INavBusObject> listNavBusObject = new ArrayList<INavBusObject>();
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
            // Any failure while resolving ids or creating objects, checked or not, surfaces as one
            // CommonWebException with the internal error code and the cause attached.
            throw new CommonWebException(CommonWebException.internal_ErrorCode, "Error during INavBusObject creation.", e);
        }

        return listNavBusObject;
    }

    public Map<DerivedOutputStreamKey, Boolean> getDerivedOutputStatusWithPhysicalIds(Context context, List<String> listPhysicalId) throws CommonWebException
    {
        Map<DerivedOutputStreamKey, Boolean> status = null;

        IDerivedOutputManagement derivedOutputsServices = DerivedOutputManagementProvider.getDerivedOutputManagement();
        List<INavBusObject> listNavBusObject = createNavBusObjectsFromPhysicalIds(context, listPhysicalId);
        // The result is whatever the bulk call returns; a failure in object creation propagates
        // before this call is made.
        status = derivedOutputsServices.getDerivedOutputStreamKeysAndStatus_bulk(context, listNavBusObject);

        return status;
    }
}
