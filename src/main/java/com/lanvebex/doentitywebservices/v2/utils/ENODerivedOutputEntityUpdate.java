/*
 * Applies an update request to derived outputs, then renames their files so that each one carries
 * the name of its input representation. processRequest sets up the service, parses the JSON body
 * into a new entity manager, and runs the update and the rename in that order; the rename reads
 * keys from that same manager. Errors gathered in _errorHandler decide the reply, and
 * FinalizeService closes the request using the _bCommitTransaction flag, which this class clears
 * only when the update or rename step throws.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.dopojo.ENODOInputReps;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class ENODerivedOutputEntityUpdate extends ENODerivedOutputEntityBase {

	private static final String CLASSNAME = "ENODerivedOutputEntityUpdate";

	public ENODerivedOutputEntityUpdate(Context ctx) {
		super(ctx);
		_bKeyMandatoryInRequest = true; /* A valid key is mandatory in the request */
		_bCommitTransaction = true;     /* Commit by default; cleared if the update fails */
	}

	/**
	 * This is the main entry point for processing the request
	 */
	@Override
	public Response processRequest (HttpServletRequest request) throws CommonWebException {
		_log.debug("{} processRequest - enter",CLASSNAME);
		Response response = null;
		int returnCode = 0; /* 0 everything OK */

		/* Create the Entity Manager */
		_doEntityManager = new ENODerivedOutputEntityManager();
		_errorHandler = new ArrayList<>();

		/*******************************************************************/
		/* Initialize service                                              */
		/*******************************************************************/
		if (InitializeService(request,true) != 0) {
			Response.status(401).build();
			_log.warn("ERROR 401 : Failure initializing service");
		}
		else {
			/*******************************************************************/
			/* Read input JSON stream and parse it        */
			/*******************************************************************/
			try {
				// A non-zero return marks the parse as failed, which keeps the update step below
				// from running.
				returnCode = ParseJsonRequest(request.getInputStream(),true);
				if (returnCode != 0 ) {
					_log.warn("ERROR 400 : Failure reading Json input stream");
					Response.status(400).build();
				}
				else {
					_log.debug("JSON input parsing OK");
					_log.debug(_doEntityManager.toString() );
				}
			}
			catch (IOException e) {
				_log.error("ENODerivedOutputEntityUpdate ERROR: IOException - Can not read JSON Input Stream ", e);
				_log.warn("ERROR: IOException - Can not read JSON Input Stream");
				AddError("Can not read JSON Input Stream ", "ERROR: IOException - Can not read JSON Input Stream", 400);
				returnCode = -1;
			} 
			catch (Exception e) {
				_log.error("ENODerivedOutputEntityUpdate ERROR: Exception - Can not read JSON Input Stream ", e);
				AddError("Can not read JSON Input Stream ", "ERROR: Exception - Can not read JSON Input Stream", 400);
				returnCode = -1;
			}

			/*******************************************************************/
			/* Update derived outputs and their file names                     */
			/*******************************************************************/
			if ( returnCode == 0 ) {
				try {
					_log.debug("Calling updateDerivedOutputs");
					_doEntityManager.updateDerivedOutputs(_Context);
					_log.debug("Calling updateFileNames");
					updateFileNames();
				}
				catch (Exception  e) { 
					_log.error("ENODerivedOutputEntityUpdate ERROR: CommonWebException - Call to derived output entity API has failed ", e);
					AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 500);
					_bCommitTransaction = false;
					returnCode = -1;
				}
			}
		}

		/*******************************************************************/
		/* Write the response */
		/*******************************************************************/
		if (_errorHandler != null && _errorHandler.size() != 0) {
			String errorMsg = WriteJSONResponseErrorMessage();
			response = Response.status(_errorHandler.get(0).getStatusCode()).entity(errorMsg).build();
			_errorHandler.clear();
		}
		else {
			_log.debug("Write OK response");
			response =  Response.ok(WriteJSONResponseOK(), "application/json").build();
		}

		_log.debug("{} processRequest - exit",CLASSNAME);
		/*******************************************************************/
		/* Finalize the service */
		/*******************************************************************/
		FinalizeService(_bCommitTransaction);
		return response;

	}



	/**
	 * Matches each input representation to the derived-output stream keys whose id equals its
	 * physical id. It builds a new file name for every key whose current name lacks the cleaned
	 * representation name, then sends all renames in a single updateFilesName call.
	 */
	public void updateFileNames() throws CommonWebException {
		_log.debug("updateFileNames Start");
		
		List<DerivedOutputStreamKey> listOfDerivedOutputStream = _doEntityManager.getListDOEntityKeys(_Context);
		List<ENODOInputReps> listOfInputReps = this.ComputeInputBOAttributes(_Context);
		int listSize = listOfInputReps.size();
		// If a key matches more than one representation, the later put overwrites the earlier
		// name, so the last match wins.
		Map<DerivedOutputStreamKey,String> mapNewFilesName = new HashMap<>(listSize);
		
		
		_log.debug("listInputReps listOfInputReps size {}",listOfInputReps.size());

		for (ENODOInputReps inputReps : listOfInputReps) {
			_log.debug("listInputReps inputReps {}",inputReps);
			String vName = inputReps.getvName();
			_log.debug("listInputReps vName before sanitary {}",vName);
			
			// Replaces each of the characters \ / : * ? " < > | with an underscore, so for example
			// "part:A/1" becomes "part_A_1".
			final String patternRegexToRemove = "[\\\\/:*?\"<>|]";
			final String vNameReplacement = "_";
			
			vName = vName.replaceAll( patternRegexToRemove, vNameReplacement  );
			String phyId = inputReps.getPhysicalId();
			_log.debug("listInputReps vName after  sanitary {}",vName);
			_log.debug("listInputReps phyId {}",phyId);
			_log.debug("listInputReps listOfDerivedOutputStreamKey size {}", listOfDerivedOutputStream.size());
			_log.debug("listInputReps listOfDerivedOutputStreamKey {}", listOfDerivedOutputStream);
			

			for( DerivedOutputStreamKey inputStreamDo : listOfDerivedOutputStream) {


				if(inputStreamDo.getId().equals(phyId)) {
					String fileName = inputStreamDo.getFilename();
					_log.debug("listInputReps fileName {}",fileName);
					// Names that already contain vName are left alone, so running the update again
					// does not append the name a second time.
					if(!fileName.contains(vName)) {
						_log.debug("fileName does not contain vName");
	
						int lastIndexDot = fileName.lastIndexOf(".");
						// A name with no dot has no extension; a dotted name such as "a_b_c_d_e.stl"
						// yields ".stl".
						String dotExtension = lastIndexDot < 0 ? "" : fileName.substring(lastIndexDot);
						_log.debug("listInputReps extension {}",dotExtension);
	
						// Example with vName "X": "a_b_c_d_e.stl" splits into five parts and
						// becomes "a_b_c_d_X.stl", "a_b.stl" becomes "X.stl", and "model.stl" with
						// no underscore also becomes "X.stl".
						if( fileName.contains("_")) {
							_log.debug("updateFileNames inside contains");
							String[] fileNameAttrs= fileName.split("_");
	
							String extractedResult = "";
							if(fileNameAttrs.length>3) {
								/* Keep the first four underscore-separated parts, then append the input name */
								extractedResult = fileNameAttrs[0] + "_"+fileNameAttrs[1] + "_" + fileNameAttrs[2] +"_" +fileNameAttrs[3] ;
								_log.info("updateFileNames extractedResult {}", extractedResult + "_"+vName + dotExtension);
								mapNewFilesName.put(inputStreamDo, extractedResult + "_"+vName + dotExtension);
							}
							else {
								_log.debug("updateFileNames inside inner else");
								mapNewFilesName.put(inputStreamDo, vName + dotExtension);
							}

						}
						else {
							_log.debug("updateFileNames inside else");
							mapNewFilesName.put(inputStreamDo, vName + dotExtension);
						}
					}

				}
			}
			
			
		}
		
		// The map is never null, so updateFilesName is always called, even with an empty map when
		// no file needs renaming.
		if(mapNewFilesName!=null) {
			_doEntityManager.updateFilesName(_Context,mapNewFilesName);
		}
		
		_log.debug("Exit updateFileNames mapNewFilesName {}",mapNewFilesName);
	}



}
