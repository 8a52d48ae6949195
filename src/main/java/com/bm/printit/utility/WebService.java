/*
 * Sends a form-encoded POST through Volley with the caller's headers and params, queued by
 * AppController under the tag "GSON". A successful body goes to processResponse with the HTTP
 * status and the requestFor label, so one IWebService can tell replies apart. Failures map the
 * status to a fixed message for processErrorResponse, using code 0 when no response arrived.
 * Volley runs parseNetworkResponse on a worker thread before delivering onResponse on the main
 * thread, so the status is recorded before it is read.
 */
package com.bm.printit.utility;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bm.printit.controller.AppController;
import com.bm.printit.interfaces.IWebService;

import java.util.Map;

public class WebService {
    public static void makeWebServiceCall(final IWebService iWebService, String mUrl,
                                          final Map<String, String> mHeaders,
                                          final Map<String, String> mParams, final String requestFor) {
        String tag_string_req = "GSON";
        // Each request keeps its own status code, so concurrent calls do not mix them up.
        final int[] mStatusCode = {0};
        StringRequest strReq = new StringRequest(Request.Method.POST,
                mUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                iWebService.processResponse(response, mStatusCode[0], requestFor);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Null when no HTTP reply arrived, for example on a timeout or with no connection,
                // and reported as code 0.
                if (networkResponse != null) {
                    // Any code not listed, e.g. 403, falls to the default message and keeps its
                    // real code.
                    switch (networkResponse.statusCode) {
                        case 400: {

                            iWebService.processErrorResponse("Bad Request...",
                                    networkResponse.statusCode);
                            break;
                        }
                        case 401: {

                            iWebService.processErrorResponse("Access Denied. Unauthorized access.",
                                    networkResponse.statusCode);
                            break;
                        }
                        case 404: {

                            iWebService.processErrorResponse("Requested Url not found on the server...",
                                    networkResponse.statusCode);

                            break;
                        }
                        case 500: {

                            iWebService.processErrorResponse("We apologize for inconvenience...",
                                    networkResponse.statusCode);
                            break;
                        }
                        default: {

                            iWebService.processErrorResponse("Network error...",
                                    networkResponse.statusCode);

                            break;
                        }
                    }
                } else {

                    iWebService.processErrorResponse("Network error...",
                            0);
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

              // Volley form-encodes this map as the POST body. A null or empty map sends no body.
              return mParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Passed unchanged as the request headers.
                return mHeaders;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Records the status before default parsing, so onResponse can report it.
                mStatusCode[0] = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
