/*
 * Answers a download-ticket request for derived outputs. It initializes the service, parses the
 * JSON body into the entity manager, and builds the input representations. It then asks
 * ENODODFAAccess whether the DFA service applies. If so, the ticket JSON comes from DFA;
 * otherwise, or when DFA returns nothing, the entity manager produces the ticket and this class
 * writes the response JSON itself. Any recorded error instead yields an error body with the first
 * error's status. FinalizeService runs last with the commit flag, which an API failure clears.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.docommonservices.ENODODFAAccess;
import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.dopojo.ENODOInputReps;
import com.lanvebex.platform.model.CommonWebException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

public class ENODerivedOutputEntityGetDownloadTicket extends ENODerivedOutputEntityBase {

	/**
	 * Requests must carry a key. Commit starts true and is only set to false when the ticket
	 * lookup throws.
	 */
	public ENODerivedOutputEntityGetDownloadTicket(Context context) {
		super(context);
		_bKeyMandatoryInRequest = true;
		_bCommitTransaction = true;
	}

	@Override
	public Response processRequest(HttpServletRequest request) throws CommonWebException
	{
		_log.debug(" processRequest - enter");
		Response rc = null;
		_doEntityManager = new ENODerivedOutputEntityManager();

		_errorHandler = new ArrayList<>();
		int iProcessResult = 0;
		String streamArray = null;
		boolean bIsForDfaStream = false;

		// A nonzero return from InitializeService skips parsing and the ticket lookup entirely.
		if(InitializeService(request,true) != 0)
		{
			Response.status(401).build();
			_log.warn("ERROR 401 : Failure initializing service");
		}else
		{
			// Reading JSON stream
			try
			{
				iProcessResult = ParseJsonRequest(request.getInputStream());

				if (iProcessResult != 0)
				{
					_log.warn("ERROR 400 : Failure reading Json input stream");
					rc = Response.status(400).build();
				}else {
					_log.debug("JSON input parsing OK");
					_log.debug(_doEntityManager.toString());
				}
			} catch (IOException e) {
				_log.error(" ERROR: IOException - Can not read JSON Input Stream ", e );
				AddError("Can not read JSON Input Stream ", "ERROR: IOException - Can not read JSON Input Stream", 400);
				// Any exception while reading the body records a 400 error, and the formatting
				// step below turns that into the response status.
				iProcessResult = -1;
			}
			catch (Exception e) {
				_log.error(" ERROR: Exception - Can not read JSON Input Stream ", e );
				AddError("Can not read JSON Input Stream ", "ERROR: Exception - Can not read JSON Input Stream", 400);
				iProcessResult = -1;
			}

			if (iProcessResult == 0)
			{
				try
				{
					ENODODFAAccess oDFAAccess = new ENODODFAAccess(_Context);
					// The same list of input representations drives both the DFA applicability
					// check and the DFA ticket request.
					List<ENODOInputReps> listInputBOReps = ComputeInputBOAttributes(_Context);
					bIsForDfaStream = oDFAAccess.isForDFAService(_Context, listInputBOReps);
					_log.debug("Calling isForDFAService");
					if (bIsForDfaStream)
					{
						_log.debug("Calling getDownloadTicketFromDFA");
						streamArray = getDownloadTicketFromDFA(listInputBOReps);
						// Null means DFA returned no ticket object. The entity manager then
						// fetches the ticket, and the response step later sees bIsForDfaStream
						// true with a null streamArray, so it writes the built JSON instead.
						if (streamArray == null)
						{
							_log.debug("There is no DO in DFA. Check in DOF");
							_doEntityManager.getDerivedOutputTicket(_Context);
						}
					}
					else
					{
						_log.debug("Calling getDerivedOutputTicket");
						_doEntityManager.getDerivedOutputTicket(_Context);
					}
				}
				catch (Exception e)
				{
					_log.error(" ERROR: CommonWebException - Call to derived output entity API has failed ", e);
					AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 500);
					iProcessResult = -1;
					// With the flag false, FinalizeService at the end is called with false instead
					// of committing.
					_bCommitTransaction = false;
				}
			}
		}

		String sJsonResponse = "";

		// Format response
		if((_errorHandler!= null) && (_errorHandler.size() != 0))
		{
			String errorMessage = WriteJSONResponseErrorMessage();
			rc = Response.status(_errorHandler.get(0).getStatusCode()).entity(errorMessage).cacheControl(ENODORestServiceManager.noCache()).build();
			_errorHandler.clear();

		} else {

			// No errors, return with Json content
			try
			{
				_log.debug("Write download ticket response");
				// Three cases: a DFA ticket string is returned as-is; DFA with no ticket, and the
				// non-DFA path, both use the JSON built from the entity manager's ticket data.
				if (bIsForDfaStream)
				{
					if(streamArray == null)
						sJsonResponse = WriteJSONResponseDownloadTicket(listInputReps);
					else
					{
						sJsonResponse = streamArray;
					}
				}
				else
				{
					sJsonResponse = WriteJSONResponseDownloadTicket(listInputReps);
				}
				rc = Response.ok(sJsonResponse, MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
			}
			catch(Exception e)
			{
				_log.error(" ERROR: Failed to encode ticket URL ", e );
				AddError("Failed to encode ticket URL", "ERROR: Failed to encode ticket URL", 500);
				iProcessResult = -1;
				rc = Response.status(500).entity(WriteJSONResponseErrorMessage()).cacheControl(ENODORestServiceManager.noCache()).build();
			}

		}
		_log.debug(" processRequest - exit");

		// Runs on every path that reaches this point, after the response is built, so the commit
		// decision includes failures from the lookup step.
		FinalizeService(_bCommitTransaction);

		return rc;
	}

	/**
	 * Flattens the DO streams of every input representation into one list and sends it to DFA's
	 * getDownloadTicket with true as the second argument. It returns the ticket object's JSON
	 * text, or null when DFA returns no object. The capacity of four per representation is only an
	 * initial sizing, and an empty input list still sends an empty stream list.
	 */
	private String getDownloadTicketFromDFA(List<ENODOInputReps> listInputReps) throws Exception
	{
		_log.debug("Inside getDownloadTicketFromDFA");
		ENODODFAAccess oDFAAccess = new ENODODFAAccess(_Context);
		int numberOfRep = listInputReps.size();
		_log.debug("Enter getDownloadTicket with {} inputs", numberOfRep);
		List<IENODOStream> repStreamList = new ArrayList<IENODOStream>(numberOfRep*4);

		for (ENODOInputReps oDOInputReps : listInputReps)
		{
			Collection<IENODOStream> listDOStreams = oDOInputReps.getDOStreams();
			for (IENODOStream doStream : listDOStreams)
			{
				_log.debug("doStream: {}", doStream);
				repStreamList.add(doStream);
			}
		}

		String sJsonResponse = null;
		JsonObject oDownloadTicket = oDFAAccess.getDownloadTicket(repStreamList, true);
		if(oDownloadTicket != null)
			sJsonResponse = oDownloadTicket.toString();

		_log.debug("sJsonResponse: {}", sJsonResponse);

		return sJsonResponse;
	}

	/**
	 * Builds an object with "ticket", "ticketURL" and "filenames" from the entity manager's state,
	 * which getDerivedOutputTicket must already have filled. It adds "displayfilenames" generated
	 * by ENODOCommon from all streams of the given representations. For example, two download
	 * names give a two-element "filenames" array.
	 */
	private String WriteJSONResponseDownloadTicket(List<ENODOInputReps> listInputReps) throws Exception {
		_log.debug(" WriteJSONResponseDownloadTicket - enter");

		JsonObjectBuilder responseTicket_builder = Json.createObjectBuilder();

		JsonArrayBuilder fileNamesAsStringsBuilder =  Json.createArrayBuilder();
		for(String doFileName : _doEntityManager.getDownloadFileNames())
		{
			fileNamesAsStringsBuilder.add(doFileName);
		}

		responseTicket_builder.add("ticket", _doEntityManager.getDownloadTicket());
		responseTicket_builder.add("ticketURL", _doEntityManager.getFcsURL());
		responseTicket_builder.add("filenames", fileNamesAsStringsBuilder);
		ENODOCommon enoCommon = new ENODOCommon(_Context);
		List<IENODOStream> repStreamList = new ArrayList<IENODOStream>();
		for (ENODOInputReps oDOInputReps : listInputReps)
		{
			Collection<IENODOStream> listDOStreams = oDOInputReps.getDOStreams();
			for (IENODOStream doStream : listDOStreams)
			{
				_log.debug("doStream: {}", doStream);
				repStreamList.add(doStream);
			}
		}
		// File extensions are set on the ENODOCommon instance first because generateDOFileName is
		// then called on that same instance with no arguments.
		enoCommon.setFileExtension(repStreamList);
		JsonArray displayFileNames = enoCommon.generateDOFileName();
		_log.debug("Display Name : {}", displayFileNames);
		responseTicket_builder.add("displayfilenames", displayFileNames);

		_log.debug("WriteJSONResponseDownloadTicket - exit");
		return responseTicket_builder.build().toString();
	}
}
