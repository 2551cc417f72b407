/*
 * Handles a request that deletes derived outputs. The steps run in a fixed order: initialize the
 * service, parse the JSON body into a fresh entity manager, delete either through the DFA proxy or
 * through the entity manager, build the JSON reply, then finalize the service. Errors are gathered
 * in the inherited error list; the first entry's status becomes the HTTP status, and a failed
 * deletion clears the commit flag passed to finalization.
 */
package com.lanvebex.doentitywebservices.v2.utils;

import com.lanvebex.derivedoutput.docommonservices.ENODODFAAccess;
import com.lanvebex.platform.model.CommonWebException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class ENODerivedOutputEntityRemove extends ENODerivedOutputEntityBase
{

    private static final String CLASSNAME = "ENODerivedOutputEntityRemove";
    /**
     * When true, the DFA check is skipped, so isDfaService stays false and deletion always goes
     * through the entity manager.
     */
    boolean removeFrom3DSpace = false;

    /**
     * Constructor
     */
    public ENODerivedOutputEntityRemove(Context context, boolean removeFrom3DSpace)
    {
        super(context);
        this.removeFrom3DSpace = removeFrom3DSpace;
        _bKeyMandatoryInRequest = true;
        // Stays true unless the deletion step throws, so FinalizeService receives false only after
        // a failed delete.
        _bCommitTransaction = true;
    }

    public Response processRequest(HttpServletRequest request) throws CommonWebException
    {
        _log.debug("{} processRequest - enter", CLASSNAME);
        int errCode = 0;
        Response responseWS = null;
        String responseDfaWS = null;
        Boolean isDfaService = false;
        String jsonResponse;

        // A new manager and error list per request keep keys and errors from an earlier call on
        // the same instance out of this one.
        _doEntityManager = new ENODerivedOutputEntityManager();
        _errorHandler = new ArrayList<>();

        errCode = this.InitializeService(request, true);
        if (errCode != 0)
        {
            responseWS = Response.status(401).build();
            _log.warn("ERROR 401 : Failure initializing service");
        }
        else
        {
            // Read input json stream, build JSon Objects
            try
            {
                // A non-zero code comes with an error recorded by ParseJsonRequest, so the error
                // reply below replaces this 400 response.
                errCode = ParseJsonRequest(request.getInputStream());
                if (errCode != 0)
                {
                    _log.warn("ERROR 400 : Failure reading Json input stream");
                    responseWS = Response.status(400).build();
                }
                else
                {
                    _log.debug("JSON input parsing OK");
                    _log.debug("{}", _doEntityManager);
                }
            }
            catch (IOException e)
            {
                // A read failure records a 400 error and sets errCode to -1, which skips the
                // deletion block.
                _log.error(" {} ERROR: IOException - Can not read JSON Input Stream ", CLASSNAME, e);
                AddError("Can not read JSON Input Stream ", "ERROR: IOException - Can not read JSON Input Stream", 400);
                errCode = -1;
            }
            catch (Exception e)
            {
                _log.error(" {} ERROR: Exception - Can not read JSON Input Stream ", CLASSNAME, e);
                AddError("Can not read JSON Input Stream ", "ERROR: Exception - Can not read JSON Input Stream", 400);
                errCode = -1;
            }
            // Delete the derived outputs, from DFA when the inputs belong to it
            if (errCode == 0)
            {
                try
                {
                    _log.debug("removeFrom3DSpace: {}", removeFrom3DSpace);
                    ENODODFAAccess dfaProxy = new ENODODFAAccess(_Context);
                    if (!removeFrom3DSpace) {
                        // The routing decision rests on the attributes computed for the input
                        // business objects.
                        List attrObjectList = ComputeInputBOAttributes(_Context);
                        isDfaService = dfaProxy.isForDFAService(_Context, attrObjectList);
                    }
                    _log.debug("Calling isForDFAService,{}", isDfaService);
                    if (isDfaService)
                    {
                        _log.debug("Calling deleteDerivedOutputsFromDFA");
                        // A null reply means DFA held none of these outputs, so the keys parsed
                        // into the manager are deleted through it instead.
                        responseDfaWS = dfaProxy.deleteDOs(listInputReps, true);
                        if ( responseDfaWS == null) {
                            _log.debug("There is no DO in DFA. Check in DOE");
                            _doEntityManager.deleteDerivedOutputs(_Context);
                        }
                        _log.debug("dfaResponse: {}", responseDfaWS);
                    }
                    else
                    {
                        _log.debug("Calling doEntityManager. deleteDerivedOutputs");
                        // Deletes by the keys built while parsing the request.
                        _doEntityManager.deleteDerivedOutputs(_Context);

                    }
                }
                catch (Exception e)
                {
                    // Any failure, not only CommonWebException, records a 500 error and clears the
                    // commit flag.
                    _log.error("{} ERROR: CommonWebException - Call to derived output entity API has failed ", CLASSNAME, e);
                    AddError("Call to DO entity API failed", "ERROR: CommonWebException - Call to derived output entity API has failed", 500);
                    _bCommitTransaction = false;
                    errCode = -1;
                }
            }
        }

        // Write response output stream, build JSon Objects
        if (_errorHandler.isEmpty())
        {
            _log.debug("Write OK response");
            //build and return a response
            jsonResponse = (isDfaService && responseDfaWS != null) ? responseDfaWS : WriteJSONResponseOK();
            responseWS = Response.ok(jsonResponse, MediaType.APPLICATION_JSON).build();
        }
        else
        {
            String text = WriteJSONResponseErrorMessage();
            // With several errors recorded, only the first one's status code sets the HTTP status.
            responseWS = Response.status(_errorHandler.get(0).getStatusCode()).entity(text).build();
        }

        // Clear errors and finalize service
        _errorHandler.clear();
        // Finalization runs on every path, success or failure, with the current commit flag.
        FinalizeService(_bCommitTransaction);
        _log.debug("{} processRequest - exit", CLASSNAME);
        return responseWS;
    }
}
