/*
 * Provides the request handling shared by derived-output web services, and leaves processRequest
 * to subclasses. InitializeService obtains a context and starts a transaction, and FinalizeService
 * later commits or aborts it. ParseJsonRequest walks the reps and keys of a JSON payload. It
 * registers each rep and key with an ENODerivedOutputEntityManager and records each rep in
 * listInputReps. ComputeInputBOAttributes then reads that list and fills each entry from database
 * selects. Failures are queued as ENODerivedOutputEntityError objects, and
 * WriteJSONResponseErrorMessage turns the first one into the JSON answer.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.derivedoutput.RepDOinCV.RepStreamDescriptor;
import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.dointerfaces.ENODOFactory;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.dopojo.ENODOInputReps;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.DerivedOutputAttribute;
import com.lanvebex.platform.model.itf.DerivedOutputStreamKey;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.servlet.Framework;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derived Output Entity Services Base Class
 *
 */

public abstract class ENODerivedOutputEntityBase
{
	protected static final Logger _log = LoggerFactory.getLogger(ENODerivedOutputEntityBase.class);
	private static final String CLASSNAME ="ENODerivedOutputEntityBase";
	
	static final String attrRepPhyID = "from[VPMRepInstance].to.physicalid";	///< Representation physicalid attribute

	static final String attrUsage = "attribute[PLMEntity.V_usage]";

	/**
	 * Evaluated on the input reference, this select and attrRepPhyID return one entry per
	 * VPMRepInstance. ComputeInputBOAttributes reads them as parallel lists by index.
	 */
	static final String attrRepUsage = "from[VPMRepInstance].to.attribute[PLMEntity.V_usage]";
	
	/**
	 * Field names used in the JSON request and response. CORRELATIONID holds the spelling
	 * corelationID, and that exact key is what is read from each key object.
	 */
	public static final String ID = "id";
	public static final String REPS = "reps";
	public static final String KEYS = "keys";
	public static final String FILENAME = "filename";
	public static final String FORMAT ="format"; 
	public static final String CONVERTERNAME = "converterName" ;
	public static final String CHECKSUM = "checksum";
	public static final String CESTAMP = "cestamp";
	public static final String CORRELATIONID = "corelationID";
	public static final String STREAM_ATTRS = "streamattrs";
	public static final String ATT_NAME = "name";
	public static final String ATT_VAL ="val";
	public static final String ATT_KIND ="kind";
	public static final String STREAMSYNC = "streamsync";
	public static final String S_TRUE = "true";
	public static final String S_FALSE = "false";
	public static final String S_NOTFOUND = "notfound";
	public static final String RECEIPT = "receipt";
	public static final String TICKET = "ticket";
	public static final String TICKETURL = "ticketURL";
	public static final String COOKIESTR = "cookieStr";
	public static final String MCSURL = "mcsUrl";
	public static final String FILENAMES = "filenames";
	public static final String OXID = "oxid";
	public static final String SUCCESS = "success";
	public static final String STATUSCODE = "statuscode";
	public static final String ERROR = "error";
	public static final String INTERNALERROR = "internalerror";
	public static final String DISPLAYFILENAMES = "displayfilenames" ;

	/**
	 * Key names read from each key object. DO_ID, DOF_ID and title are only copied onto the stream
	 * built for the key, while streamId also becomes an attribute.
	 */
	public static final String DO_ID = "DO_ID";
	public static final String DOF_ID = "DOF_ID";
	public static final String STREAM_ID = "streamId";
	public static final String DO_TITLE = "title";
	// Variables
	protected Context _Context = null;
	protected ENODerivedOutputEntityManager _doEntityManager = null;
	/**
	 * When true, a key object without a format fails the whole parse. When false, such a key is
	 * still processed with an empty format.
	 */
	protected boolean _bKeyMandatoryInRequest = true;
	protected boolean _bCommitTransaction = false;

	/**
	 * Errors are appended in order of occurrence, and only the element at index 0 reaches the
	 * response.
	 */
	protected List<ENODerivedOutputEntityError> _errorHandler = null;	
	
	//Keeps track of all entities parsed from the payload
	List<ENODOInputReps> listInputReps = new ArrayList<>();
	
	/**
	 * The error list and the entity manager start null. They must be assigned before AddError
	 * runs, and that includes the AddError calls inside InitializeService.
	 */
	public ENODerivedOutputEntityBase(Context context)
	{
		_Context = context;
		_errorHandler = null;
		_bKeyMandatoryInRequest = true;
		_bCommitTransaction = false;
		_doEntityManager = null;
	}
	
	protected
	void AddError(String sCodeContext , String sInternalMessage, int  iStatusCode)  	{
		// Appends without deduplication, so a later error never replaces the one already reported
		// first.
		_errorHandler.add(new ENODerivedOutputEntityError( sCodeContext, sInternalMessage, iStatusCode));
	}
	
		
	/**
	 * Returns 0 when the context is ready and a transaction has been started, and 1 on failure, with
	 * a 401 error recorded through AddError. bisTransactionReq is not read. When the request is
	 * already logged in, the context passed to the constructor is kept.
	 */
	protected
	int InitializeService(HttpServletRequest req, boolean bisTransactionReq)
	{
		try	{
			_log.debug("Start Initializing Service");
			/** Authenticate the session first*/
			if(!Framework.isLoggedIn(req)) {
				_log.debug("Context is initialized with frame context API");
				_Context = Framework.getFrameContext(req);
			}
			// With a null context no transaction is started, yet the method still returns 0.
			if (_Context != null) {
				//start the transaction
				_Context.start(true);
			}

		} catch(WebApplicationException e) {
			_log.error("ENODerivedOutputEntityBase Can not authenticate the session",e);
			AddError("Can not authenticate the session", "ERROR: WebApplicationException - Can not authenticate the session", Response.Status.UNAUTHORIZED.getStatusCode());
			return 1;
		} catch(Exception e) {
			_log.error("ENODerivedOutputEntityBase Can not start the context",e);
			AddError("Can not start the context", "ERROR: Exception - Can not start the context", Response.Status.UNAUTHORIZED.getStatusCode());
			return 1;
		}
		_log.debug("End Initializing Service");
		return 0;
	}
	
	
	protected
	void FinalizeService(boolean bClose)
	{
		// Clean up the context
		try	{
			_log.debug("Start Finalizing Service");
			// A commit happens only when bClose is true and a transaction is active. Any other
			// case with a context aborts, including bClose false. Errors from commit or abort are
			// logged and not rethrown.
			if((_Context != null) && _Context.isTransactionActive() && bClose)
			{
				_Context.commit();
				_log.debug("Transaction is committed");
			}
			else if (_Context != null)
			{
				_Context.abort();
				_log.debug("Transaction is aborted");
			}
			
		} catch(MatrixException e) {
			_log.error("ENODerivedOutputEntityBase Can not commit/abort ",e);
		}
		_log.debug("End Finalizing Service - exit");
	}
	
	/**
	 * The helpers below depend on one another. ParseJsonRequest fills listInputReps, which
	 * ComputeInputBOAttributes reads, and FinalizeService ends the transaction that
	 * InitializeService started.
	 */
	public abstract Response processRequest(HttpServletRequest request) throws CommonWebException ;
	
	protected
	int ParseJsonRequest(InputStream istreamRequest) throws JsonException , IllegalStateException
	{ 
		// Delegates with bComputeTitle false, so no title attribute is computed for any key.
		return  ParseJsonRequest(istreamRequest, false);
	}
	
	/**
	 * Returns 0 on success, or on a valid object with no reps. Returns -1 for unreadable JSON or a
	 * missing id, key or valid attribute, and in those cases the error is also queued through
	 * AddError. Returns 1 for any other exception while reading fields, and that path queues a 400
	 * error. _doEntityManager and _errorHandler must be set before this call.
	 */
	protected
	int ParseJsonRequest(InputStream istreamRequest, boolean bComputeTitle) throws JsonException , IllegalStateException  {
		
		
		_log.debug("ENODerivedOutputEntityBase ParseJsonRequest - enter");
		// ret becomes 0 as soon as the object check passes. The -1 and 1 outcomes further down are
		// direct returns.
		int ret = -1;
		JsonReader jsonReader = Json.createReader(istreamRequest);
		JsonObject jsonRequest = null;
		if (jsonReader == null) {
			return 1;
		}
		
		try {
			// A parse failure leaves jsonRequest null. Both reader exceptions are only logged here
			// and are then reported below as a single 400 error.
			jsonRequest = jsonReader.readObject();
		}catch (JsonException je) {
			_log.error ("ENODerivedOutputEntityBase JsonException : Can not read JSON Input Stream ", je);
		}catch (IllegalStateException ise) {
			_log.error ("ENODerivedOutputEntityBase IllegalStateException : Can not read JSON Input Stream ", ise);
		}
		
		if (jsonRequest == null)	{
			AddError("Can not read JSON Input Stream", "ERROR: Exception - Can not read JSON Input Stream", Response.Status.BAD_REQUEST.getStatusCode());
			return -1;
		}
		
		try {
			if (jsonRequest.getValueType() == JsonValue.ValueType.OBJECT)
			{
				ret = 0;
				
				// receipt is optional. A present value that is not a JSON string makes getString
				// throw, which ends in the 1 return with a 400 error.
				if(jsonRequest.containsKey(RECEIPT)) {
					
					String receiptVal = jsonRequest.getString(RECEIPT);
					_doEntityManager.setReceipt(receiptVal);
				}
				
				// A request without a reps array returns 0 having registered nothing and added
				// nothing to listInputReps.
				if(jsonRequest.containsKey(REPS)) {
					JsonArray reps = jsonRequest.getJsonArray(REPS);
					int cntReps = reps.size();
					_log.debug("The number of reps is: {}",cntReps);
					
					for (int iReps = 0; iReps < cntReps; iReps++) {
						
						// Each rep gets its own input record and format-to-filename map.
						// listPhysicalids also lives per rep and gains one entry for every key
						// without a filename.
						ENODOInputReps inputReps = new ENODOInputReps(); //used for storing incoming info and log errors
						HashMap<String, List<String>> mapformatToFilename = new HashMap<String, List<String>>();
						List<String> listPhysicalids = new ArrayList<String>();
					
						JsonObject currentRep = reps.getJsonObject(iReps);
						// beginRep and endRep wrap each rep, and beginKey and endKey wrap each
						// key. The addAttribute and addKey calls for a key fall between its
						// beginKey and endKey.
						_doEntityManager.beginRep();
						// Rep
						
						if (currentRep.getValueType() == JsonValue.ValueType.OBJECT) {
							String sPhysicalId =  " ";
							// A missing id fails the whole parse with -1 and status 500. Reps
							// handled earlier stay registered with the manager and in
							// listInputReps.
							if (currentRep.containsKey(ID)) {
								sPhysicalId =  currentRep.getString(ID);
							}else {
								AddError("Physical id not found", "ERROR: physicalid is mandatory in request", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
								return -1;
							}
							_log.debug("sPhysicalId: {}" ,sPhysicalId);
							inputReps.setPhysicalId(sPhysicalId);

							_doEntityManager.addPhysicalId(sPhysicalId);
							// The rep-level cestamp is added as a CE stamp attribute to every key
							// of the rep. An absent or empty value adds none.
							String strCESTAMP = "";
							if (currentRep.containsKey(CESTAMP)) {
								strCESTAMP = currentRep.getString(CESTAMP);
							}
							if (currentRep.containsKey(KEYS)) {
								JsonArray keys = currentRep.getJsonArray(KEYS);
								int cntKeys = keys.size();
								_log.debug("The number of keys for this rep is: {}",cntKeys);
								for (int iKeys = 0; iKeys < cntKeys; iKeys++) {
									
									JsonObject curKey = keys.getJsonObject(iKeys);
									// With the flag off, a format-less key passes with an empty
									// format and so never reaches addKey or the stream list.
									if (!curKey.containsKey(FORMAT)) {
											// Key not found
											if (_bKeyMandatoryInRequest) {
												AddError("Key not found", "ERROR: key is mandatory in request", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
												return -1;
											} 
									} 
									
									{
										_doEntityManager.beginKey();
										
										String sFileName = "";
										String strFormat = "";
										String strTitle =  "";
										String strDOID = "";
										String strDOFID = "";
										String strStreamID = "";
										
										// Key Format
										if (curKey.containsKey(FORMAT))
										{
											strFormat = curKey.getString(FORMAT);
											
											// xvl is mapped to xv2 ignoring case, so XVL is stored
											// as xv2. The lookup below maps stored formats the
											// same way so that the two values compare equal.
											if (strFormat.equalsIgnoreCase("xvl")) { //xvl format is handled as xv2
												strFormat = "xv2";
											}
											// Add Format Attribute
											_doEntityManager.addAttribute(DerivedOutputAttribute.createFormatAttribute(strFormat));
										}
										
										_log.debug("curKey : {}", curKey);
										// These three values are only carried to the IENODOStream
										// built later and are not added as attributes.
										if(curKey.containsKey(DO_ID)) {
											strDOID = curKey.getString(DO_ID);
										}
										
										if(curKey.containsKey(DOF_ID)) {
											strDOFID = curKey.getString(DOF_ID);
										}
										
										if(curKey.containsKey(DO_TITLE)) {
											strTitle = curKey.getString(DO_TITLE);
										}
										// Key ConverterName
										if (curKey.containsKey(CONVERTERNAME))
										{
											String strConverterName = curKey.getString(CONVERTERNAME);
											// Add converter name Atribute
											_doEntityManager.addAttribute(DerivedOutputAttribute.createConverterNameAttribute(strConverterName));
											_log.debug("strConverterName = {}",strConverterName );
										}
										//
										if (curKey.containsKey(CHECKSUM))
										{
											String strChecksum = curKey.getString(CHECKSUM);
											// Add checksum Atribute
											_doEntityManager.addAttribute(DerivedOutputAttribute.createChecksumAttribute(strChecksum));
										}
										//
										if (curKey.containsKey(CORRELATIONID))
										{
											String strCorrelationID = curKey.getString(CORRELATIONID);
											// Add correlation id Atribute
											_doEntityManager.addAttribute(DerivedOutputAttribute.createCorelationIDAttribute(strCorrelationID));
										}
										//
										if (!strCESTAMP.isEmpty()) 
										{
	 		                                _doEntityManager.addAttribute(DerivedOutputAttribute.createCEStampAttribute(strCESTAMP));												
										}
										
										// streamId is added as an Optional Keep attribute and also
										// picks the matching rule used in the filename lookup.
										if (curKey.containsKey(STREAM_ID))
										{
											strStreamID = curKey.getString(STREAM_ID);
											_doEntityManager.addAttribute(DerivedOutputAttribute.createOptionalKeepAttribute(STREAM_ID,strStreamID));
										}
										//
										Set<DerivedOutputAttributeWrapper> attrs = null;
										// attrs stays null when the key has no streamattrs. An
										// entry missing name, val or kind is logged and skipped. A
										// complete entry that DerivedOutputAttribute rejects fails
										// the parse with -1 and status 500.
										if (curKey.containsKey(STREAM_ATTRS))
										{
											JsonArray streamattrs = curKey.getJsonArray(STREAM_ATTRS);
											int cntAttrs = streamattrs.size();
											attrs = new HashSet<>(cntAttrs);
											for (int iStreamattrs = 0; iStreamattrs < cntAttrs; iStreamattrs++) {
												JsonObject curAttr = streamattrs.getJsonObject(iStreamattrs);
												// Only attributes with name, value and kind are kept
												if ( curAttr.containsKey(ATT_NAME) && (curAttr.containsKey(ATT_VAL)) && (curAttr.containsKey(ATT_KIND)) ) {
													String attrName = curAttr.getString(ATT_NAME);
													String attrVal = curAttr.getString(ATT_VAL);
													String attrKind = curAttr.getString(ATT_KIND);
													
													try {
														DerivedOutputAttribute attr = new DerivedOutputAttribute(attrName, attrVal, attrKind);
														// Each accepted attribute is both added to the key
														// and kept in wrapped form, so that the set can be
														// compared with stored stream attributes through
														// containsAll.
														attrs.add(new DerivedOutputAttributeWrapper(attr));
														_doEntityManager.addAttribute(attr);
													} catch (CommonWebException e)
													{
														_log.error("ENODerivedOutputEntityBase Invalid attribute format {} }{ {}", attrName, attrVal ,attrKind , e);
														AddError("Invalid attribute format", "ERROR: invalid attribute format", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
														return -1;
													}
												}else
												{
													_log.error("ignore invalid Attr {}",curAttr);
												}
											}
										}
										//
										if (curKey.containsKey(FILENAME))
										{
											sFileName = curKey.getString(FILENAME);
											// Add filename atribute
											_doEntityManager.addAttribute(DerivedOutputAttribute.createFilenameAttribute(sFileName));
										}else {
											_log.debug("Filename not present in keys");
											ENODerivedOutputEntityManagerForService forService = new ENODerivedOutputEntityManagerForService();
											listPhysicalids.add(sPhysicalId);
											
											try {
												// Any exception during the lookup is logged. Parsing
												// then continues with whatever filename was found so
												// far, possibly empty.
												Map<DerivedOutputStreamKey, ?> mapKeyStatus = forService.getDerivedOutputStatusWithPhysicalIds(_Context,listPhysicalids);
																
												if(mapKeyStatus != null) {
													
													_log.debug("Count of mapKeyStatus {}",mapKeyStatus.size());
													Iterator<DerivedOutputStreamKey> ite = mapKeyStatus.keySet().iterator();
													while(ite.hasNext()) {
														DerivedOutputStreamKey key = ite.next();
														String derivedOutputFormat = key.getFormat();
														
														if (derivedOutputFormat.equalsIgnoreCase("xvl")) {
															derivedOutputFormat = "xv2";
														}
														
														// Stored outputs of another format are skipped. For
														// example, a key with format xv2 only considers
														// stored xv2 or xvl outputs.
														if(strFormat.equalsIgnoreCase(derivedOutputFormat) == false) 
															
														{
															continue;
														}
														
														Set<DerivedOutputAttribute> streamAttrs = key.getStreamAttributes();

														// A stored output with no stream attributes supplies
														// a fallback filename, but the search goes on. A
														// later match therefore replaces it, and among
														// several such outputs the last one iterated wins.
														if(streamAttrs == null) {
															sFileName = key.getFilename();
															
															continue;
														} 
														
														// For streamId XCADPivot, CATIAV5 or XVL, in any
														// case, a stored output whose streamId attribute has
														// the same value is taken at once. Other values, or
														// no such output, fall through to the attribute
														// comparison.
														if((strStreamID.isEmpty()== false) && (strStreamID.equalsIgnoreCase("XCADPivot") || strStreamID.equalsIgnoreCase("CATIAV5") || strStreamID.equalsIgnoreCase("XVL")) ){
															
															
															Optional<DerivedOutputAttribute> first =  streamAttrs.stream().filter(streamAttr -> streamAttr.getAttributeName().equalsIgnoreCase(STREAM_ID)).findFirst();
															
															if(first.isPresent()) {
																
																DerivedOutputAttribute streamAttr = first.get();
															
																if(streamAttr.getAttributeValue().equalsIgnoreCase(strStreamID)) {
																	_log.debug("File Name Fetch - matching DO found with StreamID {}",strStreamID);
																	sFileName = key.getFilename();
																	break;
																	
																}
															}
														}
														
														// Otherwise a stored output matches when its stream
														// attributes include every attribute sent in
														// streamattrs. The first such output ends the
														// search.
														Set<DerivedOutputAttributeWrapper> storedStreamAttrs = new HashSet<>(streamAttrs.size());
														streamAttrs.forEach(ro->storedStreamAttrs.add(new DerivedOutputAttributeWrapper(ro)));
														
														if(storedStreamAttrs.containsAll(attrs)) {
															
															_log.debug("File Name Fetch - matching DO found with Converter Attributes");
															sFileName  = key.getFilename();
															break;
														}
														
														
													}
													
													// When nothing matched, the filename attribute is
													// still added with an empty value. The empty name
													// then keeps this key out of addKey and the stream
													// list below.
													_log.debug("sFileName:  {}", sFileName);
													
													//sFileName found from the existing derived outputs
													_doEntityManager.addAttribute(DerivedOutputAttribute.createFilenameAttribute(sFileName));
												}

										}catch( Exception e) {
											_log.error("ENODerivedOutputEntityBase ERROR: getDerivedOutputStatusWithPhysicalIds() " , e);
										}
									}
									
										// Only keys with both a filename and a format are
										// registered through addKey and become a stream of the
										// rep. For example, format xv2 with file part.xv2 gives
										// {xv2=[part.xv2]}, and a second xv2 key appends to that
										// list.
										if(!sFileName.isEmpty() && !strFormat.isEmpty()) {
											
											if(mapformatToFilename.containsKey(strFormat)) {
												
												List<String> existingFilenames = mapformatToFilename.get(strFormat);
												
												if(existingFilenames.isEmpty()) {
													existingFilenames = new ArrayList<String>();
													existingFilenames.add(sFileName);
												}
												else {
													existingFilenames.add(sFileName);

												}
												
												mapformatToFilename.put(strFormat, existingFilenames);
											}else {
												List<String> listFileNames = new ArrayList<String>();
												listFileNames.add(sFileName);
												mapformatToFilename.put(strFormat, listFileNames);
												
											}
											
											_log.debug("mapformatToFilename: {}", mapformatToFilename);
											inputReps.setMapformatToFilename(mapformatToFilename);
											_doEntityManager.addKey(sPhysicalId, sFileName, strFormat);
											
											
											// The stream is created for the rep's physical id. It
											// carries the key's format and filename plus the DO
											// and DOF ids, which are empty strings when absent.
											IENODOStream doStream =  ENODOFactory.CreateENODOStream(sPhysicalId);
											
											doStream.setFormat(strFormat);
											doStream.setFileName(sFileName);
											doStream.setDOID(strDOID);
											doStream.setDOFID(strDOFID);
											
											// A title is set only when it differs from the
											// filename ignoring case. For example, title Part1
											// with filename part1 sets no title.
											if(UIUtil.isNotNullAndNotEmpty(strTitle)==true) {
													
													if(strTitle.equalsIgnoreCase(sFileName)==false) {
														_log.debug("Setting DO Title as it is not the filename");
														doStream.setTitle(strTitle);
													}
												}
											inputReps.addDOStream(doStream);
										}
										
										if(bComputeTitle)
										{
											_log.debug("Evaluating DO Title");
											// This assumes the format and filename were recorded
											// above. For a key without them, the list is null and
											// the lookup throws, and the whole parse then returns
											// 1 with a 400 error. A filename with no dot also
											// throws, because lastIndexOf returns -1. For
											// "part.CATPart" the extension passed on is ".CATPart".
											List<String> listFileNames = mapformatToFilename.get(strFormat);
											// The first filename recorded for this format in the
											// rep is used. So with two xv2 keys, the second key's
											// title also comes from the first file's extension.
											String fileName = listFileNames.get(0);
											String fileExtension = fileName.substring(fileName.lastIndexOf("."));
											
											//Use repPid and fileExtension to get the title
											String doTitle = new ENODOCommon(_Context).computeDOTitle(sPhysicalId, fileExtension);
											// The computed title is added to the current key as an
											// Optional Keep attribute named title. A title sent in
											// the request only went to the stream and is not added
											// as an attribute.
											DerivedOutputAttribute attrTitle = new DerivedOutputAttribute(DO_TITLE, doTitle, "Optional Keep");
											_doEntityManager.addAttribute(attrTitle);
											
											_log.debug("Evaluated DO Title = {}",doTitle);
										}
										
										_doEntityManager.endKey();
										
									}
								}
							}
						}	
						_log.debug("inputReps: {}", inputReps);
						// The rep's record is kept even when none of its keys produced a stream.
						listInputReps.add(inputReps);
						_doEntityManager.endRep();
					}
			
				}
			}
				
		}
			
		catch (Exception e)
		{
			// Any other runtime failure while walking the object, such as a field of the wrong
			// JSON type, returns 1 with a 400 error. Reps handled before the failure stay
			// registered.
			_log.error("ENODerivedOutputEntityBase Can not read JSON Object attributes", e);
			AddError("Can not read JSON Object attributes", "ERROR: Exception - Can not read JSON Object attributes", Response.Status.BAD_REQUEST.getStatusCode());
			return 1;
		}
		_log.debug("ENODerivedOutputEntityBase ParseJsonRequest - exit");
		
		return ret;
	}
	
	protected	
	String WriteJSONResponseOK( )
	{
		_log.debug("ENODerivedOutputEntityBase WriteJSONResponseOK - enter");
		
		JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
		// The result is always the text {"success":true}.
		jsonResponse.add(SUCCESS, true);
	
		_log.debug("ENODerivedOutputEntityBase WriteJSONResponseOK - exit");
		return jsonResponse.build().toString();
	}	
	
	protected	
	String WriteJSONResponseErrorMessage( )
	{
		_log.debug("ENODerivedOutputEntityBase WriteJSONResponseErrorMessage - enter");

		JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
		
		// With no recorded errors the result is the empty object {}. Otherwise the output is
		// shaped like error, internalerror and statuscode 400 for an unreadable request.
		if (_errorHandler != null && (!_errorHandler.isEmpty()) )	{
			StringBuffer sErrorContext = new StringBuffer();
			StringBuffer sErrorInternalMessage = new StringBuffer();
			//The first error in the list is the one sent to the user
			ENODerivedOutputEntityError anError = _errorHandler.get(0);
			int iStatusCode = anError.getStatusCode();
			anError.getError(sErrorContext , sErrorInternalMessage);
			jsonResponse.add(ERROR, sErrorContext.toString());	
			jsonResponse.add(INTERNALERROR, sErrorInternalMessage.toString());
			jsonResponse.add(STATUSCODE, iStatusCode);
		}
		_log.debug("ENODerivedOutputEntityBase WriteJSONResponseErrorMessage  - exit");		
		return jsonResponse.build().toString();				

	}
	
	
	/**
	 * isInputObject selects the fields read from the input object, which are reference status plus
	 * the physical id and usage of each rep instance. The other set holds the fields read from the
	 * chosen representation.
	 */
	private StringList getSelectList(boolean isInputObject) {
		StringList objectSelects=new StringList(8);
	    objectSelects.add("physicalid");
	    
	    objectSelects.add("attr-name");
	    objectSelects.add("type.kindof[Document]");
	    
	    if(isInputObject) {
	    	objectSelects.add("type.kindof[PLMCoreReference]");
	    	// These selects return one entry per VPMRepInstance relationship and are read by index
	    	// as parallel lists.
	    	objectSelects.add(attrRepPhyID);
		    objectSelects.add(attrUsage);
		    objectSelects.add(attrRepUsage);
	    }
	    else {
		    objectSelects.add("type.kindof[PLMCoreRepReference]");
		    objectSelects.add("attribute[XCADRepExtension.V_CADFileOrigin]");
		    objectSelects.add("attribute[PLMEntity.V_Name]");
		    objectSelects.add("attribute[StreamDescriptors]");
	    }
		
		return objectSelects;
	}
	
	/**
	 * Reads listInputReps, so it only sees reps that ParseJsonRequest recorded. For each one it
	 * resolves the representation to inspect and fills in type, CAD origin, name and source format
	 * on the same objects. A reference without exactly one usable representation is left out of
	 * the result. An exception stops the loop and returns the entries finished so far.
	 */
	public List<ENODOInputReps> ComputeInputBOAttributes(Context context) {
		
		int iSize = listInputReps.size();
		List<ENODOInputReps> inputBOReps = new ArrayList<>(iSize);

		StringList objectSelectsForInput = getSelectList(true);
	    StringList objectSelectsForRep = getSelectList(false);

		BusinessObjectWithSelectList businessObjectWithSelectLst;
		try {
			
			for(ENODOInputReps inputBOAttrs: listInputReps) {
				
				String sInputPID = inputBOAttrs.getPhysicalId();
				_log.debug("ComputeInputBOAttributes Start for Model Identifier (Source BO) {}" , sInputPID);
				
				StringList slPID= new StringList(1); //Always one BO at the time
				slPID.add(sInputPID);
			
				// The input object is read on _Context, while the representation further down is
				// read on the context argument.
				businessObjectWithSelectLst = BusinessObject.getSelectBusinessObjectData(_Context, slPID, objectSelectsForInput, false);
				_log.debug("After getting Object details");

				BusinessObjectWithSelect bows = businessObjectWithSelectLst.getElement(0);
				String inputIsRef = bows.getSelectData("type.kindof[PLMCoreReference]");
			    _log.debug("inputIsRef: {}" , inputIsRef);
			    
			    String sRepPID ;
			    if (inputIsRef.equalsIgnoreCase("TRUE")) { // It's a reference
					_log.debug("It is a Reference");
					
					// Find the SIMShape or 3DShape, make sure there is one, only one, then work with it
					int nbFound = 0;
					int indexSelect = -1;

					StringList repsPIDList = bows.getSelectDataList(attrRepPhyID);
					StringList usageList = bows.getSelectDataList(attrRepUsage);
					_log.debug("Rep Instance Size = {}" , repsPIDList.size() );

					_log.debug("Rep Usage retrieved = {}" , usageList);
					
					// 3DPart wins at once. SIMShape, 3DShape and Internal3DShape are counted and
					// the last one's index is kept. For example, [SIMShape, 3DPart] selects index
					// 1, and [3DShape, SIMShape] counts 2.
					for (int index = 0; index < repsPIDList.size(); index++) {
						
						String tmpV_Usage = usageList.get(index);
						
						if ( tmpV_Usage.equalsIgnoreCase("3DPart")) {
							nbFound = 1;
							indexSelect=index;
							break; // Found a 3DPart
						}
						else if ( ( tmpV_Usage.equalsIgnoreCase("SIMShape") ) || (tmpV_Usage.equalsIgnoreCase("3DShape")) || (tmpV_Usage.equalsIgnoreCase("Internal3DShape")) ) {
							// Found a SIMShape or 3DShape
							nbFound++;
							indexSelect=index;
						}
						else if ( tmpV_Usage.equalsIgnoreCase("DraftingRepresentation") ) {
							// Ignore the DraftingRep
						}
						else  {
							_log.debug("Unsupported V_Usage {} found while navigation",tmpV_Usage );
						}
					}

					// Zero or several candidate shapes leave the rep unresolved, and it is skipped
					// without being added to the result.
					if ( nbFound !=1 ) {
						_log.warn("Invalid selected Reference - {}has {} rep",sInputPID ,nbFound);
						continue;
					}

					
					sRepPID = repsPIDList.get(indexSelect);
					inputBOAttrs.setRepPhysicalId(sRepPID);
					_log.debug("Selected Representation {} " , sRepPID);
				}
				else 
				{
					// An input that is not a reference is treated as its own representation.
					sRepPID = sInputPID;
					inputBOAttrs.setRepPhysicalId(sRepPID);
				}
				
				StringList repsPIDList = new StringList(1);
				repsPIDList.add(sRepPID);
				
				businessObjectWithSelectLst = BusinessObject.getSelectBusinessObjectData(context, repsPIDList, objectSelectsForRep, false);
				BusinessObjectWithSelect repBows = businessObjectWithSelectLst.getElement(0);
				
				// get BO details 
				String sType = repBows.getTypeName(context);
				if(sType != null) {
					inputBOAttrs.setType(sType);
				}
				
				String sIsDoc = repBows.getSelectData("type.kindof[Document]");
				if(sIsDoc != null && sIsDoc.equalsIgnoreCase("true")) {
					sType = "Document";
					inputBOAttrs.setType(sType);
				}
								
				_log.debug("Type={}" , inputBOAttrs.getType());

				String sCADOrigin= repBows.getSelectData("attribute[XCADRepExtension.V_CADFileOrigin]");
				// A missing or empty CAD file origin defaults to 3DEXPERIENCE.
				if(UIUtil.isNotNullAndNotEmpty(sCADOrigin)){
					inputBOAttrs.setCadOrigin(sCADOrigin);
					_log.debug("Value of CADOrigin from ComputeInputBOAttributes - {} " , sCADOrigin);	
				}
				else {
					inputBOAttrs.setCadOrigin("3DEXPERIENCE");
					_log.debug("Value of CADOrigin from ComputeInputBOAttributes - {} " , "3DEXPERIENCE");	

				}
				
				// VName
				String sVName = repBows.getSelectData("attribute[PLMEntity.V_Name]");
				if(sVName != null) {
					inputBOAttrs.setvName(sVName);
				}
				_log.debug("Value of vName from ComputeInputBOAttributes ={}" , sVName);				
				
				// ComputeSourceFormatOfRep
				String sourceFormat = computeSourceFormatOfRepresentation(repBows);
				// A null source format is logged, but the entry is still added without a source.
				if (sourceFormat != null){
					inputBOAttrs.setSource(sourceFormat);
				} else {
					_log.error("no SourceFormat for {}??! ",sRepPID);
				}
				
				inputBOReps.add(inputBOAttrs);

			}
			
			
		}
		catch (Exception e)
		{
			_log.error("ENODerivedOutputEntityBase: ERROR => Exception in computeInputBOAttributes",e);
		}   		
		
		return inputBOReps;
	}
	
	  /** computeSourceFormatOfRepresentation method.
	     *  Computes the SourceFormat of the Representation from the Representation's StreamDescriptor.
	     * @param bows object for which Representation physical Id is asked.
	     * @return the SourceFormat asked for ,... null if there is a problem
	    */	
	   private String 
	   computeSourceFormatOfRepresentation(BusinessObjectWithSelect bows) throws Exception
	   {
		   // Every exception is caught and logged here, so the caller receives null instead of an
		   // exception. The warning at the end is logged on each null path.
		   String sSourceFormat = null;
		   _log.debug(" inside computeSourceFormatOfRepresentation()");
		   try
		   {
			   // The ENORepStreamDescriptor to be used is stored in the StreamDescriptor
			   String streamDescriptorData = bows.getSelectData("attribute[StreamDescriptors]");
			   RepStreamDescriptor repStreamDescriptor = new RepStreamDescriptor();
			   // Initialize the repStreamDescriptor with the StreamDescriptor attribute retrieved from the Representation business object
			  
			   String revId = bows.getPhysicalId(_Context);
			   // The descriptor text is stored under the object's physical id, and this must
			   // succeed before the source format can be computed.
			   if(repStreamDescriptor.storeStreamDescriptorData(revId, streamDescriptorData))
			   {
				   return repStreamDescriptor.computeSourceFormatOfRepresentation();
			   }
			   else
			   {
				   // the StreamDescriptor attribute content is not correct.... we should throw an error
				   sSourceFormat = null;
			   }
		   }
		   catch(Exception e)
		   {
			   _log.error(" ERROR => Exception in computeSourceFormatOfRepresentation",e);
		   }
		   _log.warn(" computeSourceFormatOfRepresentation() - abnormal exit");
		   return sSourceFormat;
	   }

}
