/*
 * Gson model of the JSON reply, exposing its status and msg fields.
 */
package com.bm.printit.utility;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    @SerializedName("status")
    String status;

    @SerializedName("msg")
    String msg;


    public String getMessage() {
        return msg;
    }

    public String getStatus() {
        return status;
    }

}
