/*
 * Callback contract for service results. The JSONArray and JSONObject overloads carry a payload, a
 * third reports status and message only, and each also receives a method string.
 */
package com.bramezo.portal.Util;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ResponseHandler extends Serializable {
    void serviceJSONResponse(boolean status, JSONArray response, String message, String method) throws JSONException;
    void serviceJSONResponse(boolean status, JSONObject response, String message, String method) throws JSONException;
    void serviceResponse(boolean status, String message, String method);
}
