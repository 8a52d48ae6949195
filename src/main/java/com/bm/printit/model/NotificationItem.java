/*
 * Holds one notification's message, type and date as strings, each set through its setter; type
 * has no getter.
 */
package com.bm.printit.model;

public class NotificationItem {

    private String message;
    private String type;
    private String datedOn;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDatedOn() {
        return datedOn;
    }

    public void setDatedOn(String datedOn) {
        this.datedOn = datedOn;
    }
}
