/*
 * Answers a request for a checkin ticket for a given representation type and number of files.
 * processRequest must run InitializeService first, and only when that returns zero does it call
 * getCheckInTicket on a new manager. WriteJsonCheckInTicketResponse then reads the ticket wrapper
 * from that same manager. The response carries either the first recorded error's status code or
 * the ticket and its URL as JSON. FinalizeService ends the request and is passed the commit flag
 * as it stands at the end.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.platform.model.CommonWebException;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import matrix.db.Context;
import matrix.db.TicketWrapper;

public class ENODerivedOutputEntityGetCheckinTicket extends ENODerivedOutputEntityBase {
    private String _repType = null;
    private int _nFilesToCheckin = 0;

    private static final String CLASSNAME = "ENODerivedOutputEntityGetCheckinTicket";

    public ENODerivedOutputEntityGetCheckinTicket(Context ctx, String repType, int nFilesToCheckin) {
        super(ctx);
        // Commit is assumed from the start; a failed ticket call clears this flag.
        _bCommitTransaction = true;
        _doEntityManager = null;
        _repType = repType;
        _nFilesToCheckin = nFilesToCheckin;
    }

    @Override
    public Response processRequest(HttpServletRequest request) throws CommonWebException {

        _log.debug("ENODerivedOutputEntityGetCheckinTicket processRequest - enter");
        Response r = null;

        int nRet = 0;
        _doEntityManager = new ENODerivedOutputEntityManager();
        _errorHandler = new ArrayList<ENODerivedOutputEntityError>();

        // Initialize basic parameters (context, transaction)
        nRet = InitializeService(request, true);
        // Any nonzero result from initialization is answered with the 401 error that
        // InitializeService records. No ticket is requested in that case.
        if (nRet != 0) {
            r = Response.status(HttpURLConnection.HTTP_UNAUTHORIZED).build();
            _log.warn("ERROR " + HttpURLConnection.HTTP_UNAUTHORIZED + " : Failure initializing service");
        } else if (nRet == 0) {
            // start the service to get the checkin ticket

            try {
                _log.debug("Calling getCheckInTicket");
                _log.debug("Rep type: " + _repType);
                _log.debug("Number of files to checkin: " + _nFilesToCheckin);
                _doEntityManager.getCheckInTicket(_Context, _repType, _nFilesToCheckin);
            } catch (Exception ex) {
                _log.error(CLASSNAME + " ERROR: CommonWebException - Call to derived output entity API has failed ", ex);

                AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 500);
                _bCommitTransaction = false;
                nRet = -1;
            }
        }

        String strResponseJSon = "";

        // if get ticket is ok
        if (_errorHandler.size() == 0) {
            try {
                _log.debug("Write check in ticket response");
                strResponseJSon = WriteJsonCheckInTicketResponse();
            } catch (Exception ex) {
                _log.error(CLASSNAME + " ERROR: failed to write response ", ex);
                AddError("Failed to write response", "ERROR: failed to write response", 500);
                nRet = -1;
            }

        }
        // report the first recorded error, if any
        if (_errorHandler != null && _errorHandler.size() > 0) {
            String strResponseError = WriteJSONResponseErrorMessage();
            // The status is that of the first entry in the list, for example 500 from a failed
            // ticket call. The body comes from WriteJSONResponseErrorMessage.
            r = Response.status(_errorHandler.get(0).getStatusCode()).entity(strResponseError).cacheControl(ENODORestServiceManager.noCache()).build();
        } else {
            r = Response.ok(strResponseJSon, MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
        }

        _errorHandler.clear();
        _log.debug("ENODerivedOutputEntityGetCheckinTicket processRequest - exit");

        // Runs on every path after the response is built, so a failed initialization is also
        // finalized, with whatever commit flag is set at that point.
        FinalizeService(_bCommitTransaction);

        return r;
    }

    /**
     * Reads the ticket export string and action URL into a JSON object with ticket and ticketURL
     * keys. When the manager holds no wrapper, a 500 error is recorded and an empty object is
     * returned, and processRequest then answers with the error response instead.
     */
    private String WriteJsonCheckInTicketResponse() throws Exception {
        _log.debug("ENODerivedOutputEntityGetCheckinTicket WriteJsonCheckInTicketResponse - enter");

        // init Json receiver
        JsonObjectBuilder jsonResponse = Json.createObjectBuilder();

        TicketWrapper wrapper = _doEntityManager.getCheckinTicketWrapper();

        if (wrapper != null) {
            String strTicket = wrapper.getExportString();
            String actionURL = wrapper.getActionURL();

            _log.debug("Ticket string: " + strTicket);
            _log.debug("Action url: " + actionURL);

            jsonResponse.add("ticket", strTicket);
            jsonResponse.add("ticketURL", actionURL);
        } else {
            AddError("Cannot compute checkin ticket", "ERROR: checkin ticket is null", 500);
        }

        _log.debug("ENODerivedOutputEntityGetCheckinTicket WriteJsonCheckInTicketResponse - exit");

        return jsonResponse.build().toString();
    }
}
