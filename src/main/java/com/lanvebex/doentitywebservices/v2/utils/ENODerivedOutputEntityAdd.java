package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.platform.model.CommonWebException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;

import matrix.db.Context;

/**
 * Add derived outputs on representations
 */
public class ENODerivedOutputEntityAdd extends ENODerivedOutputEntityBase
{
	private final static String CLASSNAME = "ENODerivedOutputEntityAdd";


	public ENODerivedOutputEntityAdd(Context context)
	{
		super(context);
		// Adding requires a key on every entry and commits by default; the commit flag is cleared
		// only when the add call fails.
		this._bKeyMandatoryInRequest = true;
		_bCommitTransaction= true;
	}

	public Response processRequest(HttpServletRequest request) throws CommonWebException
	{
		_log.debug("{} processRequest - enter", CLASSNAME);
		int nRet = 0;
		Response response = null;

		// clear errors stack
		_doEntityManager = new ENODerivedOutputEntityManager();
		_errorHandler = new ArrayList<>();

		// initialize service
		if (InitializeService(request, true) != 0) {
			// The built response is discarded; the reply status comes only from the error list, where
			// InitializeService recorded the 401.
			Response.status(401).build();
			_log.warn("ERROR 401 : Failure initializing service");
		}
		else {
			// Parse JSon input request
			try {
				nRet = ParseJsonRequest(request.getInputStream(), true);
				if (nRet != 0) {
					_log.warn("ERROR 400 : Failure reading Json input stream");
					// The built response is discarded here too; nRet stays non-zero, so the add
					// step is skipped.
					Response.status(400).build();
				}
				else {
					_log.debug("JSON input parsing OK");
					_log.debug(_doEntityManager.toString());
				}
			}
			catch (IOException ex) {
				_log.error("{} ERROR: IOException - Can not read JSON Input Stream ", CLASSNAME, ex);
				AddError("Can not read JSON Input Stream ", "ERROR: IOException - Can not read JSON Input Stream", 400);
				// Read failures leave the commit flag as set in the constructor; only a failing
				// add turns the commit off.
				nRet = -1;
			}
			catch (Exception ex) {
				_log.error(" ERROR:Can not read JSON Input Stream ", CLASSNAME, ex);
				AddError("Can not read JSON Input Stream ", "ERROR: Exception - Can not read JSON Input Stream", 400);
				nRet = -1;
			}

			// request can be run
			if (nRet == 0) {
				try {
					_log.debug("Calling addDerivedOutputs");
					_doEntityManager.addDerivedOutputs(_Context);
				}
				catch (Exception ex) {
					_log.error("{} ERROR: CommonWebException - Call to derived output entity API has failed", CLASSNAME, ex);
					// The first recorded error decides the HTTP status, so an earlier 400 wins
					// over this 500.
					AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 500);
					_bCommitTransaction= false;
					nRet = -1;
				}
			}
		}

		// JSon response
		if (_errorHandler != null && ! _errorHandler.isEmpty()) {
			// write JSon response content
			String s = WriteJSONResponseErrorMessage();
			// Get response error to use as HTTP status code
			int e = _errorHandler.get(0).getStatusCode();
			_log.error("at least one DerivedOutpEntityError in processRequest");
			response = Response.status(e).entity(s).build();
		}
		else {
			_log.debug("Write OK response");
			// write JSon response content
			String s = WriteJSONResponseOK();
			response = Response.ok(s, "application/json").build();
		}
		// clear error and data stacks
		_errorHandler.clear();
		_log.debug("{} processRequest - exit", CLASSNAME);

		// The transaction is finalized after the response is built, so a failure here does not
		// change what the caller sees.
		FinalizeService(_bCommitTransaction);

		return response;
	}
}
