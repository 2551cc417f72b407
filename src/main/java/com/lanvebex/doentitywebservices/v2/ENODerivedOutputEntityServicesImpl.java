/*
 * Exposes the derived output REST endpoints: checkin and download tickets, sync status, bulk
 * download, and adding, updating or removing derived outputs on representations. Each method first
 * gets an authenticated database context from the request through the inherited
 * getAuthenticatedContext. It then builds a new helper from the utils package with that context
 * and returns the Response of its processRequest unchanged. The helpers read the request
 * themselves; this class only decodes query parameters, namely the file count and type for checkin
 * tickets and the removal flag. No state is kept between calls apart from the static logger.
 */
package com.lanvebex.doentitywebservices.v2;

import com.lanvebex.doentitywebservices.v2.utils.ENODerivedOutputEntityAdd;
import com.lanvebex.doentitywebservices.v2.utils.ENODerivedOutputEntityBulkDownloadTicket;
import com.lanvebex.doentitywebservices.v2.utils.ENODerivedOutputEntityGetCheckinTicket;
import com.lanvebex.doentitywebservices.v2.utils.ENODerivedOutputEntityGetDownloadTicket;
import com.lanvebex.doentitywebservices.v2.utils.ENODerivedOutputEntityGetSyncStatus;
import com.lanvebex.doentitywebservices.v2.utils.ENODerivedOutputEntityRemove;
import com.lanvebex.doentitywebservices.v2.utils.ENODerivedOutputEntityUpdate;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.restServices.PATCH;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Main class for Derived Output Entity services getCheckinTicket, getDownloadTicket, addDerivedOutputs, ...
 * 
 */
@Path("/derivedoutputentity_services") // Generic path to all DO Entity REST API
public class ENODerivedOutputEntityServicesImpl extends RestService
{	
	/**
	 * Static logger shared by all requests; calls pass their arguments through {} placeholders
	 * rather than building strings.
	 */
	private static final Logger _log = LoggerFactory.getLogger(ENODerivedOutputEntityServicesImpl.class);

	/**
	 * @summary Provides a checkin ticket for the given number of files of the given type.
	 * @param request
	 * @return Le ticket/uri
	 * @throws CommonWebException
	 */
	@GET
	@Path("/getCheckinTicket")
	@Produces("application/ds-json")
	public Response getCheckinTicket(@Context HttpServletRequest request, @Context HttpServletResponse response, @QueryParam("type") String derivedoutputType, @QueryParam("fileCount") String strInputfileNumber  ) throws CommonWebException
	{
		// fileCount arrives as text; when it is absent one file is assumed, and a non-numeric
		// value is answered with 400 before any ticket is requested.
		_log.debug(" getCheckinTicket - enter for {} file(s) of type {}",strInputfileNumber ,derivedoutputType);
		// The context is requested before fileCount is checked, so the authentication step runs
		// first even for a request that later fails with 400.
		matrix.db.Context context = super.getAuthenticatedContext(request, true);
		// Default used when fileCount is absent; fileCount=3 gives 3, while 0 or a negative value
		// parses and goes to the helper unchanged.
		int inputfileNumber = 1;
		try {
			if (strInputfileNumber!=null)
				inputfileNumber = Integer.parseInt(strInputfileNumber);
		} catch (NumberFormatException e) {
			// The message carries the raw text, e.g. fileCount=two gives "fileCount is not a
			// number: two", and the parse error is kept as the cause.
			throw new BadRequestException("fileCount is not a number: " + strInputfileNumber, e);
		}
		// derivedoutputType is passed as received, so it is null when the type parameter is
		// missing.
		Response responseFromService = new ENODerivedOutputEntityGetCheckinTicket(context, derivedoutputType, inputfileNumber).processRequest(request);
		_log.debug(" getCheckinTicket - exit");
		return responseFromService;
	}

	/**
	 * Sync status takes no query parameters; the helper receives the whole request and reads what
	 * it needs from it.
	 */
	@POST
	@Path("/getDerivedOutputSyncStatus")
	@Consumes("application/json")
	@Produces("application/json")
	public Response getDerivedOutputSyncStatus(@Context HttpServletRequest request) throws CommonWebException {
		_log.debug(" getDerivedOutputSyncStatus - enter");
		matrix.db.Context context = super.getAuthenticatedContext(request, true);
		Response responseFromService = new ENODerivedOutputEntityGetSyncStatus(context).processRequest(request);
		_log.debug(" getDerivedOutputSyncStatus - exit");
		return responseFromService;
	}

	/**
	 * @summary Provides download tickets for derived outputs identified by keys.
	 * @throws CommonWebException
	 */
	@POST
	@Path("/getDerivedOutputDownloadTicketFromKeys")
	@Consumes("application/json")
	@Produces("application/json")
	public Response getDerivedOutputDownloadTicketFromKeys(@Context HttpServletRequest request) throws CommonWebException {
		_log.debug(" getDerivedOutputDownloadTicketFromKeys - enter");
		matrix.db.Context context = super.getAuthenticatedContext(request, true);
		// The keys are not query parameters; the helper is handed the whole request and reads them
		// there.
		Response responseFromService = new ENODerivedOutputEntityGetDownloadTicket(context).processRequest(request);
		_log.debug(" getDerivedOutputDownloadTicketFromKeys - exit");
		return responseFromService;
	}

	/**
	 * @summary Add new derived outputs on existing representations.
	 * @throws CommonWebException
	 */
	@POST
	@Path("/addDerivedOutputsOnReps")
	@Consumes("application/json")
	@Produces("application/json")
	public Response addDerivedOutputsOnReps(@Context HttpServletRequest request) throws CommonWebException {
		_log.debug(" addDerivedOutputsOnReps - enter");
		matrix.db.Context context = super.getAuthenticatedContext(request, true);
		// The add helper marks keys as mandatory and commits the transaction unless the add call
		// fails; its reply status comes from the first recorded error.
		Response responseFromService = new ENODerivedOutputEntityAdd(context).processRequest(request);
		_log.debug(" addDerivedOutputsOnReps - exit");
		return responseFromService;
	}

	/**
	 * @summary Update existing derived outputs on representations.
	 * @throws CommonWebException
	 */
	@PATCH
	@Path("/updateDerivedOutputsOnReps")
	@Consumes("application/json")
	@Produces("application/json")
	public Response updateDerivedOutputsOnReps(@Context HttpServletRequest request) throws CommonWebException {
		_log.debug(" updateDerivedOutputsOnReps - enter");
		matrix.db.Context context = super.getAuthenticatedContext(request, true);
		// Update is mapped to the platform's own PATCH annotation, as is remove below, so the two
		// share the HTTP method and differ only by path.
		Response responseFromService = new ENODerivedOutputEntityUpdate(context).processRequest(request);
		_log.debug(" updateDerivedOutputsOnReps - exit");
		return responseFromService;
	}

	/**
	 * @summary Remove derived outputs on representations.
	 * @throws CommonWebException
	 */
	@PATCH
	@Path("/removeDerivedOutputsOnReps")
	@Consumes("application/json")
	@Produces("application/json")
	public Response removeDerivedOutputsOnReps(@Context HttpServletRequest request, @QueryParam("removeFrom3DSpace") Boolean removeFrom3DSpace)
			throws CommonWebException {
		_log.debug(" removeDerivedOutputsOnReps - enter");

		// A missing removeFrom3DSpace parameter arrives as null and keeps false;
		// ?removeFrom3DSpace=true gives true.
		boolean bRemoveFrom3DSpace = false;

		if (removeFrom3DSpace != null) {
			bRemoveFrom3DSpace = removeFrom3DSpace.booleanValue();
		}

		_log.debug("removeFrom3DSpace: {}", bRemoveFrom3DSpace);

		// Unlike the other endpoints, the flag is resolved and logged before authentication.
		matrix.db.Context context = super.getAuthenticatedContext(request, true);
		// The flag is fixed at construction, so each call's helper carries its own choice.
		Response responseFromService = new ENODerivedOutputEntityRemove(context, bRemoveFrom3DSpace).processRequest(request);
		_log.debug(" removeDerivedOutputsOnReps - exit");
		return responseFromService;
	}

	/**
	 * @summary Provides a bulk download ticket.
	 * @throws CommonWebException
	 */
	@POST
	@Path("/BULKDOWNLOADTICKET")
	@Consumes("application/json")
	@Produces("application/json")
	public Response bulkDownloadTicket(@Context HttpServletRequest request) throws CommonWebException {
		_log.debug(" bulkDownloadTicket - enter");

		matrix.db.Context context = super.getAuthenticatedContext(request, true);
		// The path segment of this endpoint is upper case, unlike the others, and clients must
		// send it as written.
		Response responseFromService = new ENODerivedOutputEntityBulkDownloadTicket(context).processRequest(request);

		_log.debug(" bulkDownloadTicket - exit");
		return responseFromService;
	}
}
