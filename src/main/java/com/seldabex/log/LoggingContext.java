package com.seldabex.log;

import com.seldabex.log.util.SimpleUUIDGen;

import java.util.LinkedList;

/**
 * Specifies the values that will be logged.
 */
public class LoggingContext {

    /**
     * Each thread holds its own list of ContextData used as a stack; the last element is the
     * current context.
     */
    private static final ThreadLocal CURRENT_CONTEXT = new ThreadLocal();

    private static final SimpleUUIDGen UUID_GEN = new SimpleUUIDGen();

    /**
     * A private constructor since this class should be
     * static/singleton.
     */
    private LoggingContext() {
        // do nothing.
    }

    /**
     * Begins a new logging context.
     * 
     * @return the new context level.
     */
    public static int begin() {
        return begin(new ContextData());
    }

    /**
     * Begins a new logging context with the given data.
     * 
     * @param data the data for the context.
     * 
     * @return the new context level.
     */
    public static int begin(ContextData data) {
        LinkedList contexts = (LinkedList)CURRENT_CONTEXT.get();

        if (contexts == null) {
            contexts = new LinkedList();
            CURRENT_CONTEXT.set(contexts);
        } else if (!contexts.isEmpty()) {
            // A nested context takes the enclosing context's transaction id as its parent id.
            data.setParentId(((ContextData)contexts.getLast()).getTransactionId());
        }

        contexts.add(data);
        // Returns the depth, which is 1 for the first begin on a thread.
        return contexts.size();
    }

    /**
     * Ends the current logging context.
     * 
     * @return the new logging level.
     */
    public static int end() {
        LinkedList contexts = (LinkedList)CURRENT_CONTEXT.get();

        if (contexts == null) {
            contexts = new LinkedList();
            CURRENT_CONTEXT.set(contexts);
        }

        // Calls must pair with begin. With no open context, removeLast throws
        // NoSuchElementException.
        contexts.removeLast();
        return contexts.size();
    }

    /**
     * Empties all the logging contexts.
     * 
     * @return the number of contexts that were ended.
     */
    public static int endAll() {
        LinkedList contexts = (LinkedList)CURRENT_CONTEXT.get();

        if (contexts == null) {
            contexts = new LinkedList();
            CURRENT_CONTEXT.set(contexts);
        }

        // Returns the depth before clearing. The empty list stays attached to the thread.
        int size = contexts.size();
        contexts.clear();

        return size;
    }

    /**
     * Sets the VIN for this context.
     * 
     * @param vin
     */
    public static void setCurrentVin(String vin) {
        // Like the setters below, this writes into the innermost context and opens one if none is
        // open.
        getCurrentData().setVin(vin);
    }

    /**
     * Sets the transaction Id of this context. This should only be called if the value doesn't contain a UUID. This
     * should never be called, it is here as a tool just in case.
     * 
     * @param transactionId
     */
    public static void setCurrentTransactionId(String transactionId) {
        getCurrentData().setTransactionId(transactionId);
    }

    /**
     * Set's the current context dealer id.
     * 
     * @param dealerId
     */
    public static void setCurrentDealerId(String dealerId) {
        getCurrentData().setDealerId(dealerId);
    }

    /**
     * Sets the application version this logging is coming from.
     * 
     * @see ContextData#setAppVersion(String)
     * 
     * @param appVersion
     */
    public static void setAppVersion(String appVersion) {
        getCurrentData().setAppVersion(appVersion);
    }

    /**
     * Sets the method to log for this context.
     * 
     * @param method
     */
    public static void setMethod(String method) {
        getCurrentData().setMethod(method);
    }

    /**
     * Sets the username for the current context.
     * 
     * @param username the current user.
     */
    public static void setUsername(String username) {
        getCurrentData().setUsername(username);
    }

    /**
     * A method that will return a context specific logging context.
     * 
     * @return a logging context specifc to this logging stream.
     */
    static ContextData getCurrentData() {
        // Never returns null. With no open context it opens one, and a context without a
        // transaction id gets a fresh UUID, so every logged event carries one.
        LinkedList contexts = (LinkedList)CURRENT_CONTEXT.get();

        if (contexts == null) {
            contexts = new LinkedList();
            CURRENT_CONTEXT.set(contexts);
        }

        ContextData data;
        if (contexts.size() == 0) {
            data = new ContextData();
            contexts.add(data);
        } else {
            data = (ContextData)contexts.getLast();
        }

        if (data.getTransactionId() == null) {
            data.setTransactionId(UUID_GEN.nextUUID());
        }

        return data;
    }
}
