/*
 * Answers a synchronization-status request: after parsing, the entity manager computes a status
 * for each derived-output stream key. WriteJSONResponseKeysStatus groups key objects by physical
 * id in _mapPhysicalidJsonArray in two passes. The first pass covers requested keys that have a
 * status, marked "true", "false" or "notfound". The second covers the requested attribute sets
 * from getMapPhysicalidKey, each marked "notfound". The result is {"reps":[{"id", optional
 * "cestamp", "keys":[...]}]}, and errors produce an error body with the first error's status
 * instead.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.DerivedOutputAttribute;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ENODerivedOutputEntityGetSyncStatus extends ENODerivedOutputEntityBase {

	private final static String CLASSNAME = ENODerivedOutputEntityGetSyncStatus.class.getSimpleName();

	/**
	 * Maps a physical id to the array of key objects reported for it. It is created once per
	 * instance and only added to in the shown code.
	 */
	private Map<String, JsonArrayBuilder> _mapPhysicalidJsonArray = null;
	
	public ENODerivedOutputEntityGetSyncStatus(Context context) {
		super(context);
		// Unlike the download-ticket service, a request without a key is accepted here.
		_bKeyMandatoryInRequest = false;
		_bCommitTransaction = true;
		_mapPhysicalidJsonArray = new HashMap<String, JsonArrayBuilder>();
	}

	@Override
	public Response processRequest(HttpServletRequest request) throws CommonWebException
	{
		_log.debug("{} processRequest - enter",CLASSNAME);
		Response rc = null;
		_doEntityManager = new ENODerivedOutputEntityManager();

		_errorHandler = new ArrayList<>();
		int iProcessResult = 0;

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
				}
				else {
					_log.debug("JSON input parsing OK");
					_log.debug("{}",_doEntityManager);
				}
			} catch (IOException e) {
				_log.error("{} Can not read JSON Input Stream ", CLASSNAME,e );
				AddError("Can not read JSON Input Stream ", "ERROR: IOException - Can not read JSON Input Stream", 400);
				iProcessResult = -1;
			}
			catch (Exception e) {
				_log.error("{} ERROR: Exception - Can not read JSON Input Stream ",CLASSNAME, e );
				AddError("Can not read JSON Input Stream ", "ERROR: Exception - Can not read JSON Input Stream", 400);
				iProcessResult = -1;
			}

			if (iProcessResult == 0)
			{
				try
				{
					_log.debug("{} Calling getDerivedOutputStatusWithPhysicalIds",CLASSNAME);
					// Fills the key-status map and the physical-id key map that the response
					// writer reads.
					_doEntityManager.getDerivedOutputStatusWithPhysicalIds(_Context);
				}
				catch (Exception e)
				{
					_log.error("{} ERROR: CommonWebException - Call to derived output entity API has failed ",CLASSNAME, e);
					AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 500);
					iProcessResult = -1;
					_bCommitTransaction = false;
				}
			}
		}

		// Format response
		if((_errorHandler!= null) && (!_errorHandler.isEmpty()))
		{
			String errorMessage = WriteJSONResponseErrorMessage();
			rc = Response.status(_errorHandler.get(0).getStatusCode()).entity(errorMessage).cacheControl(ENODORestServiceManager.noCache()).build();
			_errorHandler.clear();

		} else {

			// No errors, return with Json content
			_log.debug("Write synchro status response");
			String sJsonResponse = WriteJSONResponseKeysStatus();
			rc = Response.ok(sJsonResponse, MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
		}
		_log.debug("{} processRequest - exit",CLASSNAME);
		
		FinalizeService(_bCommitTransaction);

		return rc;
	}

	private String WriteJSONResponseKeysStatus() {
		_log.debug("ENODerivedOutputEntityGetSyncStatus WriteJSONResponseKeysStatus - enter");

		JsonObjectBuilder responseRepArray_builder = Json.createObjectBuilder();

		// This map may be null, in which case only the second pass below contributes keys.
		Map<DerivedOutputStreamKey, Boolean> outputStreamKeys = _doEntityManager.getKeyStatus();

		if(outputStreamKeys != null)
		{
			Set<DerivedOutputStreamKey> streamKeysSet = outputStreamKeys.keySet();
			for(DerivedOutputStreamKey derivedOutputStreamKey : streamKeysSet)
			{
				// Status entries for keys the request did not include are skipped, so only
				// requested keys are reported.
				if(_doEntityManager.isKeyPresentInRequest(derivedOutputStreamKey))
				{
					String physicalId = derivedOutputStreamKey.getId();
					JsonArrayBuilder physicalidJsonArray = _mapPhysicalidJsonArray.get(physicalId);
					
					JsonObjectBuilder responseDOKey_builder = ComputeKeyJsonObject(derivedOutputStreamKey);

					Boolean bSynchState = outputStreamKeys.get(derivedOutputStreamKey);
					// Maps the three Boolean cases: null gives "notfound", TRUE gives "true",
					// FALSE gives "false".
					String theSynchValue = "notfound";
					if(bSynchState != null)
					{
						if(bSynchState.equals(Boolean.TRUE))
						{
							theSynchValue = "true";
						}else
						{
							theSynchValue = "false";
						}

					}
					responseDOKey_builder.add("streamsync",theSynchValue);
					// The array is created on first use, so all keys with the same physical id
					// land in one array.
					if(physicalidJsonArray == null)
					{
						physicalidJsonArray =   Json.createArrayBuilder();
						_mapPhysicalidJsonArray.put(physicalId, physicalidJsonArray);
					}
					physicalidJsonArray.add(responseDOKey_builder);
				}
			}
		}
		
		// Add physicalid keys not found in xPDM for this physicalid
		Map<String, List<Set<DerivedOutputAttributeWrapper>>> mapPhysicalidKey = _doEntityManager.getMapPhysicalidKey();
					
		// Every physical id in this map gets an array even if its list of attribute sets is empty,
		// so it still appears in "reps" with an empty "keys" array.
		for(String physicalId : mapPhysicalidKey.keySet())
		{
			JsonArrayBuilder physicalidJsonArray =  _mapPhysicalidJsonArray.get(physicalId);
			if(physicalidJsonArray == null)
			{
				physicalidJsonArray =   Json.createArrayBuilder();
				_mapPhysicalidJsonArray.put(physicalId, physicalidJsonArray);
			}
			List<Set<DerivedOutputAttributeWrapper>> listSetKeyAttributes = mapPhysicalidKey.get(physicalId);
			for (Set<DerivedOutputAttributeWrapper> setKeyAttributes : listSetKeyAttributes)
			{
				JsonObjectBuilder responseDOKey_builder = Json.createObjectBuilder();
				JsonArrayBuilder responseDOCustomKey_builder = Json.createArrayBuilder();
				for (DerivedOutputAttributeWrapper oKeyAttribute : setKeyAttributes)
				{
					// Convert attributes to Json key format
					AddAttributeToJsonKeyObject(oKeyAttribute, responseDOKey_builder,responseDOCustomKey_builder);
				}
				// "streamattrs" is added only when at least one attribute fell outside the six
				// fixed names.
				JsonArray customKeySet = responseDOCustomKey_builder.build();
				if(!customKeySet.isEmpty())
					responseDOKey_builder.add("streamattrs",customKeySet);

				responseDOKey_builder.add("streamsync","notfound");
				physicalidJsonArray.add(responseDOKey_builder);
			}
		}
		
		
		JsonArrayBuilder responseRepArrayObjects_builder =  Json.createArrayBuilder();
		 Set<String> jsonArrayKeySet = _mapPhysicalidJsonArray.keySet();
		// Iterates a HashMap key set, so the order of entries in "reps" is unspecified.
		for (String physicalid : jsonArrayKeySet)
		{
			JsonObjectBuilder responseRepObject_builder =  Json.createObjectBuilder();
			
			responseRepObject_builder.add("id", physicalid);
			// A MatrixException or a null stamp just omits "cestamp"; the representation is still
			// written with its id and keys.
			try
			{
				String repCEStamp = getRepCEStamp(physicalid);
				if(repCEStamp != null)
					responseRepObject_builder.add("cestamp", repCEStamp);
			}
			catch (MatrixException e)
			{
				_log.error("ENODerivedOutputEntityGetSyncStatus ERROR: MatrixException - Call to dgetRepCEStamp API has failed ", e);
			}
			responseRepObject_builder.add("keys", _mapPhysicalidJsonArray.get(physicalid));
			
			responseRepArrayObjects_builder.add(responseRepObject_builder);
		}
		responseRepArray_builder.add("reps",responseRepArrayObjects_builder);
		
		_log.debug("ENODerivedOutputEntityGetSyncStatus WriteJSONResponseKeysStatus - exit");
		return responseRepArray_builder.build().toString();
	}

	/**
	 * Sorts one attribute into the key JSON. The names converterName, checksum, cestamp,
	 * corelationID, filename and format become direct fields. Any other name becomes a
	 * {"name","val","kind"} entry in the custom array; for example, an attribute "lod" with value
	 * "2" adds {"name":"lod","val":"2","kind":...}. Nothing is added when either builder is null.
	 */
	private void AddAttributeToJsonKeyObject(DerivedOutputAttribute oKeyAttribute, JsonObjectBuilder responseDOKey_builder, JsonArrayBuilder responseDOKeyCustomSet_builder)
	{
		_log.debug("ENODerivedOutputEntityGetSyncStatus AddAttributeToJsonKeyObject - enter");
		if((responseDOKey_builder != null) && (responseDOKeyCustomSet_builder != null)) 
		{
			String sAttributeName = oKeyAttribute.getAttributeName();
			if(sAttributeName.equals("converterName") || sAttributeName.equals("checksum") || sAttributeName.equals("cestamp") || sAttributeName.equals("corelationID") || sAttributeName.equals("filename") || sAttributeName.equals("format"))
				responseDOKey_builder.add(sAttributeName,oKeyAttribute.getAttributeValue());
			else
			{
				JsonObjectBuilder responseDOCustomKeyJsonObject = Json.createObjectBuilder();
				responseDOCustomKeyJsonObject.add("name",sAttributeName);
				responseDOCustomKeyJsonObject.add("val",oKeyAttribute.getAttributeValue());
				responseDOCustomKeyJsonObject.add("kind",oKeyAttribute.getAttributeKind().toString());
				responseDOKeyCustomSet_builder.add(responseDOCustomKeyJsonObject);
			}
		}
		_log.debug("ENODerivedOutputEntityGetSyncStatus AddAttributeToJsonKeyObject - exit");
	}

	/**
	 * Builds one key object: the format, then the stream attributes, then the key's own filename
	 * when no attribute supplied one. The custom-attribute array is attached last, only if it is
	 * non-empty.
	 */
	private JsonObjectBuilder ComputeKeyJsonObject(DerivedOutputStreamKey derivedOutputStreamKey)
	{
		JsonObjectBuilder responseDOKey_builder = Json.createObjectBuilder();
		String format = derivedOutputStreamKey.getFormat();
		// The comparison ignores case: "XV2" and "xv2" become "XVL", unless a format among the
		// stream attributes replaces it.
		if(format.toLowerCase().equals("xv2"))
			format="XVL";
		responseDOKey_builder.add("format",format);
		
		Set<DerivedOutputAttribute> customKeySet = derivedOutputStreamKey.getStreamAttributes();
		JsonArrayBuilder responseDOCustomKey_builder = Json.createArrayBuilder();
		for (DerivedOutputAttribute oKeyAttribute : customKeySet)
		{
			// Convert attributes to Json key format
			AddAttributeToJsonKeyObject(oKeyAttribute, responseDOKey_builder,responseDOCustomKey_builder);
		}
		// A builder cannot be queried, so the object is built to test containsKey, then copied
		// into a fresh builder to continue adding fields.
		JsonObject responseDOKey = responseDOKey_builder.build();
		responseDOKey_builder = Json.createObjectBuilder(responseDOKey);
		if(!responseDOKey.containsKey("filename"))
		{
			String streamName = derivedOutputStreamKey.getFilename();
			responseDOKey_builder.add("filename",streamName);
		}
		if(!responseDOKey.containsKey("format"))
		{
			responseDOKey_builder.add("format",format);
		}
		JsonArray customKeyArray = responseDOCustomKey_builder.build();
		if(!customKeyArray.isEmpty())
			responseDOKey_builder.add("streamattrs",customKeyArray);
		return responseDOKey_builder;
	}
	
	/**
	 * Returns null when no business object exists for the physical id; otherwise it returns the
	 * selected "cestamp" value.
	 */
	private String getRepCEStamp(final String physicalId) throws MatrixException {
		_log.debug("ENODerivedOutputEntityGetSyncStatus getRepCEStamp - enter");
		BusinessObject boRep = new BusinessObject(physicalId);
		String repCEStamp = null;
		if(boRep.exists(_Context))
		{
			StringList busSelects = new StringList();
			busSelects.add("cestamp");
			repCEStamp = boRep.select(_Context, busSelects).getSelectData("cestamp");
		}
		_log.debug("ENODerivedOutputEntityGetSyncStatus getRepCEStamp - exit");
		return repCEStamp;
	}
}
