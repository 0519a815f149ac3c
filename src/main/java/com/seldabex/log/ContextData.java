package com.seldabex.log;

/**
 * The values of one logging context, as LoggingContext sets them and InsertionThread writes them.
 */
public class ContextData {

    private String parentId;
    private String transactionId;
    private String vin;
    private String dealerId;
    private String appVersion;
    private String method;
    private String username;
    private String eventId;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    /**
     * Sets the version of the application that logs in this context.
     * 
     * @param appVersion
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEventId() {
        return eventId;
    }
}
