/*
 * Answers a bulk request for derived output downloads with a JSON list of download tickets.
 * processRequest parses the request body and hands it to downloadAllDerivedOutput. That method
 * first checks the caller's role, then turns every listed file into a stream bound to the
 * representation found for its referenced object. The streams are sorted into three groups, each
 * sent to getDerivedOutputTicket separately, and every returned ticket becomes one entry of the
 * data array with its URL, file names and referenced object IDs. Problems found along the way are
 * recorded through AddError in the error list that processRequest resets for each request.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.derivedoutput.RepDOinCV.DerivedOuptutManagement;
import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.docommonservices.ENODOSecurityContextFilter;
import com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData;
import com.lanvebex.derivedoutput.dointerfaces.ENODOFactory;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.enovia.common.json.ENOXJsonArrayBuilder;
import com.lanvebex.enovia.common.json.ENOXJsonObjectBuilder;
import com.lanvebex.platform.model.CommonWebException;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENODerivedOutputEntityBulkDownloadTicket extends ENODerivedOutputEntityBase {

    /**
     * Role passed to checkUserRole; a caller whose security context does not pass this filter gets
     * no tickets.
     */
    private static final String DO_ENTITY_ROLE = "vplm::EXPORT";

    public ENODerivedOutputEntityBulkDownloadTicket(Context ctx) {
        super(ctx);
    }

    /**
     * Any exception from reading, parsing or building the tickets ends in a plain-text 500
     * response, and that includes the SecurityException from the role check. Otherwise the built
     * JSON is returned with status 200.
     */
    @Override
    public Response processRequest(HttpServletRequest request) throws CommonWebException {

        ENOXJsonObjectBuilder outJsonObject = null;
        Response r = null;
        // A fresh error list per request keeps errors from an earlier call on this object out of
        // this one.
        _errorHandler = new ArrayList<>();
        try {
            // Read request Inputstream
            InputStream is = request.getInputStream();

            // The body must be a single JSON object; a missing, malformed or array body throws
            // here and takes the 500 path.
            JsonObject requestJson = Json.createReader(is).readObject();
            outJsonObject = downloadAllDerivedOutput(_Context, requestJson);

            r = Response.status(200).entity(outJsonObject.getJSONObjectString()).type("application/json").build();
            _log.debug("Response from DO Downlaod : {} ", outJsonObject);

        } catch (final Exception ex) {
            _log.error("ERROR 500 : can not download Derived Output: ", ex);
            r = Response.status(500).entity("Error in bulk Download ticket").build();
        }
        _log.debug("OutResponse  Downlaod : {} ", r);
        return r;
    }

    /**
     * Builds the response object: top-level success and statuscode fields plus a data array
     * holding one object per returned ticket. Without a derivedOutputs key, only an error is
     * recorded and data stays empty. Exceptions from the grouping and ticket calls are caught near
     * the end and recorded as a 500 error, so tickets gathered before the failure stay in data.
     */
    private ENOXJsonObjectBuilder downloadAllDerivedOutput(Context ctx, JsonObject requestJson) throws Exception {
        _log.debug("downloadAllDerivedOutput - entering");
        // Runs before any parsing so that a caller without the role causes no lookups; its
        // SecurityException propagates up to processRequest.
        checkUserRole(ctx, DO_ENTITY_ROLE);

        ENOXJsonObjectBuilder outJsonObject = new ENOXJsonObjectBuilder();
        ENOXJsonArrayBuilder dataJson = new ENOXJsonArrayBuilder();

        if (requestJson.containsKey("derivedOutputs")) {
            JsonArray derivedOutputs = requestJson.getJsonArray("derivedOutputs");
            int derivedOutputCount = derivedOutputs.size();
            _doEntityManager = new ENODerivedOutputEntityManager();

            DerivedOuptutManagement repObj = new DerivedOuptutManagement(ctx);
            ENODOCommon doObj = new ENODOCommon(ctx);

            // refObjList collects one referenced ID per entry and refToRepMap maps each referenced
            // ID to its representation ID. The remaining lists are filled by the grouping pass
            // after the parsing loop.
            List<String> refObjList = new ArrayList<String>(derivedOutputCount);
            // The capacity of 2 * derivedOutputCount is only a sizing hint. Each entry in
            // derivedOutputs may list any number of files.
            List<IENODOStream> downloadStreamList = new ArrayList<IENODOStream>(2 * derivedOutputCount);
            List<IENODOStream> dfaList = new ArrayList<IENODOStream>(derivedOutputCount);
            List<IENODOStream> threeDSpaceList = new ArrayList<IENODOStream>(derivedOutputCount);
            List<String> repNameList = new ArrayList<String>(derivedOutputCount);
            List<List<IENODOStream>> doList = new ArrayList<List<IENODOStream>>(derivedOutputCount);
            List<String> fileList = new ArrayList<String>(derivedOutputCount);
            Map<String, String> refToRepMap = new HashMap<String, String>(derivedOutputCount);

            for (int i = 0; i < derivedOutputCount; i++) {
                JsonObject derivedOutput = derivedOutputs.getJsonObject(i);
                // check if all fields are present in the input
                if (derivedOutput.containsKey("id") == false || derivedOutput.containsKey("referencedObject") == false || derivedOutput.containsKey("derivedOutputfiles") == false) {
                    _log.error("Can not read JSON - missing ID/referencedObject/derivedOutputfiles");
                    AddError("Can not read JSON Input Stream - missing ID/referencedObject/derivedOutputfiles ", "ERROR: IOException - Can not read JSON Input Stream", 400);
                }
                String idStr = derivedOutput.getString("id");
                JsonObject referencedObject = derivedOutput.getJsonObject("referencedObject");
                if (referencedObject.containsKey("id") == false || referencedObject.containsKey("type") == false || referencedObject.containsKey("source") == false || referencedObject.containsKey("relativePath") == false) {
                    _log.error("Can not read JSON - missing ID/type/source/relativePath");
                    AddError("Can not read JSON Input Stream - missing ID/type/source/relativePath ", "ERROR: IOException - Can not read JSON Input Stream", 400);
                }

                // Recorded once per entry, before its files are read; the ID length check after
                // the loop walks this list.
                refObjList.add(referencedObject.getString("id"));
                JsonArray derivedOutputFiles = derivedOutput.getJsonArray("derivedOutputfiles");
                int fileCount = derivedOutputFiles.size();

                for (int j = 0; j < fileCount; j++) {
                    JsonObject derivedOutputFile = derivedOutputFiles.getJsonObject(j);
                    // check if all fields are present in the input
                    if (derivedOutputFile.containsKey("id") == false || derivedOutputFile.containsKey("filename") == false) {
                        _log.error("Can not read JSON - missing ID/filename");
                        AddError("Can not read JSON Input Stream - missing ID/filename ", "ERROR: IOException - Can not read JSON Input Stream", 400);
                    }
                    String fileIdStr = derivedOutputFile.getString("id");
                    String fileNameStr = derivedOutputFile.getString("filename");
                    try {

                        // Each file repeats the representation lookup for its entry's referenced
                        // object with a single-element list. The put below writes the same key
                        // with the lookup's result each time.
                        List<String> refList = new ArrayList<String>();
                        refList.add(referencedObject.getString("id"));
                        Map<String, String> navigatedRepMap = doObj.getRepFromRef(refList);
                        _log.debug("navigatedRepMap after navigating : {} ", navigatedRepMap);

                        // repId is whatever getRepFromRef returned for this reference, and it
                        // becomes the map value later matched against stream physical IDs.
                        String repId = navigatedRepMap.get(referencedObject.getString("id"));
                        refToRepMap.put(referencedObject.getString("id"), repId);

                        IENODOStream stream = ENODOFactory.CreateENODOStream(repId);

                        // A file ID containing an underscore carries a format and a name: the
                        // format part is set on the stream, and the request's filename is used as
                        // the name. Other file IDs are kept as DO ID and file ID, which places the
                        // stream in the DFA group below.
                        if (fileIdStr.contains("_")) {
                            String[] allDataFromFID = fetchDataFromDOFID(fileIdStr);
                            String formatFromFID = allDataFromFID[0];
                            String fileNameFromFID = allDataFromFID[1];
                            stream.setFormat(formatFromFID);
                            stream.setFileName(fileNameStr);

                        } else {
                            stream.setDOID(idStr);
                            stream.setDOFID(fileIdStr);
                            stream.setFileName(fileNameStr);
                        }

                        downloadStreamList.add(stream);
                    } catch (Exception ex) {
                        _log.error("Error in invoking Derived Output", ex);
                        AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 500);
                    }
                }

            }

            try {
                // Referenced IDs whose length is not 32 characters are logged and recorded as a
                // 400 error, and the loop continues with the next ID.
                for (String refObjId : refObjList) {
                    if (refObjId.length() != 32) {
                        _log.error("INVALID Object id={} ", refObjId);
                        AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 400);
                    }
                    DomainObject dObj = new DomainObject(refObjId);
                }
                // A non-empty DOFID sends a stream to dfaList. Otherwise the first stream with a
                // given name goes to threeDSpaceList, and each later stream with the same name
                // gets its own single-stream list in doList. Example: names a.stp, b.stp, a.stp
                // without DOFIDs give threeDSpaceList [a.stp, b.stp] and doList [[a.stp]], so one
                // ticket call covers the first two and a second call covers the repeat.
                for (IENODOStream downloadStream : downloadStreamList) {
                    String format = downloadStream.getFormat();
                    _log.debug("Inside for loop: {}", format);
                    if (downloadStream.getDOFID() != null && downloadStream.getDOFID().isEmpty() == false) {
                        _log.debug("this {} is for DFA", format);
                        dfaList.add(downloadStream);
                    } else {
                        _log.debug("this {} is for 3DSpace", format);
                        List<IENODOStream> doStreams = new ArrayList<IENODOStream>();
                        String repName = downloadStream.getPhysicalId();
                        String fileName = downloadStream.getName();
                        if (fileList.contains(fileName)) {
                            doStreams.add(downloadStream);
                            doList.add(doStreams);
                        } else {
                            fileList.add(fileName);

                            // repNameList keeps each physical ID once, even when several streams
                            // of one representation land in threeDSpaceList.
                            if (repNameList.contains(repName) == false) {
                                repNameList.add(repName);
                            }
                            threeDSpaceList.add(downloadStream);
                        }
                    }
                }
                // Collects the referenced object IDs whose mapped representation ID equals a
                // physical ID from threeDSpaceList. This whole list is attached to every ticket of
                // the 3DSpace batch.
                List<String> refIdList = new ArrayList<String>();
                for (Entry<String, String> refToRep : refToRepMap.entrySet()) {
                    String repValue = refToRep.getValue();
                    for (String repNameKey : repNameList) {
                        if (repValue.equals(repNameKey)) {
                            refIdList.add(refToRep.getKey());
                        }
                    }
                }

                // process 3D Space
                _log.debug("DO in 3dspace : {}", threeDSpaceList);
                // All first-seen file names are requested together in a single
                // getDerivedOutputTicket call.
                if (threeDSpaceList.size() > 0) {
                    List<DownloadTicketData> ticketList = new ArrayList<DownloadTicketData>();
                    ticketList.addAll(repObj.getDerivedOutputTicket(threeDSpaceList));
                    // Construct JSON
                    if (ticketList.size() > 0) {
                        for (DownloadTicketData data : ticketList) {
                            ENOXJsonObjectBuilder dataObj = new ENOXJsonObjectBuilder();
                            ENOXJsonArrayBuilder fileNameJson = new ENOXJsonArrayBuilder();
                            ENOXJsonArrayBuilder referencedObjectJson = new ENOXJsonArrayBuilder();
                            fileNameJson.add(data.getFilenames());
                            referencedObjectJson.add(refIdList);
                            dataObj.add("ticket", data.getTicket());
                            dataObj.add("ticketURL", data.getActionURL());
                            dataObj.add("filenames", fileNameJson);
                            dataObj.add("referencedObjectIDs", referencedObjectJson);
                            dataJson.add(dataObj);

                        }
                    } else {
                        // An empty ticket list from the call is recorded as a 400 error and adds
                        // nothing to data.
                        _log.error("Could not get Download Ticket");
                        AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 400);
                    }

                }

                // process DO list
                _log.debug("DO in dolist : {}", doList);

                if (doList.size() > 0) {
                    for (List<IENODOStream> downloadList : doList) {
                        List<DownloadTicketData> ticketList = new ArrayList<DownloadTicketData>();
                        ticketList.addAll(repObj.getDerivedOutputTicket(downloadList));
                        // Maps the stream's physical ID back to a referenced object ID by scanning
                        // refToRepMap values. If no value matches, the physical ID itself is
                        // reported as the referenced object.
                        String repName = downloadList.get(0).getPhysicalId();
                        String referencedId = repName;
                        for (Entry<String, String> refToRep : refToRepMap.entrySet()) {
                            String repValue = refToRep.getValue();
                            if (referencedId.equals(repValue)) {
                                referencedId = refToRep.getKey();
                            }
                        }
                        // Construct JSON
                        if (ticketList.size() > 0) {
                            for (DownloadTicketData data : ticketList) {
                                ENOXJsonObjectBuilder dataObj = new ENOXJsonObjectBuilder();
                                ENOXJsonArrayBuilder fileNameJson = new ENOXJsonArrayBuilder();
                                ENOXJsonArrayBuilder referencedObjectJson = new ENOXJsonArrayBuilder();
                                fileNameJson.add(data.getFilenames());
                                referencedObjectJson.add(referencedId);
                                dataObj.add("ticket", data.getTicket());
                                dataObj.add("ticketURL", data.getActionURL());
                                dataObj.add("filenames", fileNameJson);
                                dataObj.add("referencedObjectIDs", referencedObjectJson);
                                dataJson.add(dataObj);

                            }
                        } else {
                            _log.error("Could not get Download Ticket");
                            AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 400);
                        }

                    }
                }

                // process DFA

                if (dfaList.size() > 0) {
                    // Each DFA stream gets its own ticket call with a one-element list. Its
                    // tickets report the stream's physical ID as the referenced object instead of
                    // a looked-up reference ID.
                    for (IENODOStream dfaStream : dfaList) {
                        List<DownloadTicketData> ticketList = new ArrayList<DownloadTicketData>();
                        List<IENODOStream> dfaStreamList = new ArrayList<IENODOStream>();
                        dfaStreamList.add(dfaStream);
                        ticketList.addAll(repObj.getDerivedOutputTicket(dfaStreamList));
                        if (ticketList.size() > 0) {
                            for (DownloadTicketData data : ticketList) {
                                ENOXJsonObjectBuilder dataObj = new ENOXJsonObjectBuilder();
                                ENOXJsonArrayBuilder fileNameJson = new ENOXJsonArrayBuilder();
                                ENOXJsonArrayBuilder referencedObjectJson = new ENOXJsonArrayBuilder();
                                fileNameJson.add(data.getFilenames());
                                referencedObjectJson.add(dfaStream.getPhysicalId());
                                dataObj.add("ticket", data.getTicket());
                                dataObj.add("ticketURL", data.getActionURL());
                                dataObj.add("filenames", fileNameJson);
                                dataObj.add("referencedObjectIDs", referencedObjectJson);
                                dataJson.add(dataObj);

                            }
                        } else {
                            _log.error("Could not get Download Ticket");
                            AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 400);
                        }
                    }
                }

            } catch (Exception e) {
                _log.error("error in  downloadAllDerivedOutput ", e);
                AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 500);
            }

        } else {
            AddError("Can not read JSON Input Stream - missing derivedOutputs ", "ERROR: IOException - Can not read JSON Input Stream", 400);
        }

        // These three fields are set whenever this method returns normally, whatever errors were
        // recorded above.
        outJsonObject.add("success", true);
        outJsonObject.add("statuscode", 200);
        outJsonObject.add("data", dataJson);
        _log.debug("Response downloadAllDerivedOutput : {}", outJsonObject.getJSONObjectString());
        _log.debug("downloadAllDerivedOutput - exiting");
        return outJsonObject;
    }

    /**
     * Asks ENODOSecurityContextFilter whether the context passes the given role. A MatrixException
     * from the filter is logged and leaves checkAuth false, so it is handled like a refusal: a 400
     * error is recorded and a SecurityException is thrown.
     */
    private void checkUserRole(Context ctx, String doEntityRole) throws Exception {
        boolean checkAuth = false;
        _log.debug(" checkUserRoleFilter - entering");
        try {
            checkAuth = new ENODOSecurityContextFilter().filterSC(ctx, doEntityRole);
            _log.debug("result for role : {}", checkAuth);
        } catch (MatrixException e) {
            _log.error(" checkUserRoleFilter", e);
        }

        if (checkAuth != true) {
            AddError("Insufficient authorization to download Derived Outputs ", "ERROR: IOException - Insufficient role to download Derived Outputs", 400);
            throw new SecurityException("Insufficient role to download Derived Outputs");
        }
        _log.debug(" checkUserRoleFilter - exiting");
    }

    /**
     * Splits a file ID at underscores into a format and a file name. IDs starting with STEP_AP203
     * or STEP_AP214 keep their first two parts as the format, so STEP_AP214_part.stp gives
     * STEP_AP214 and part.stp. Other IDs split at the first underscore only, so FMT_a_b.txt gives
     * FMT and a_b.txt, keeping later underscores in the name.
     */
    private String[] fetchDataFromDOFID(String fileIdStr) {

        String[] words = new String[2];

        if (fileIdStr.startsWith("STEP_AP203") || fileIdStr.startsWith("STEP_AP214")) {
            String[] res = fileIdStr.split("_", 3);
            words[0] = res[0] + "_" + res[1];
            words[1] = res[2];

        } else {
            words = fileIdStr.split("_", 2);
        }

        return words;

    }

}
