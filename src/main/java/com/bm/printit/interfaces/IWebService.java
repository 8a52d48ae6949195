/*
 * Receives WebService results: a body with status and request label, or an error text with code.
 */
package com.bm.printit.interfaces;

public interface IWebService {

    void processResponse(String response, int statusCode, String from);

    void processErrorResponse(String error, int errorCode);

}
