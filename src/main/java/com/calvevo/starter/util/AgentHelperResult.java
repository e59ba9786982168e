/*
 * A plain holder with getters only; it has no setters or constructor, so its fields are set only
 * by reflective deserialisation, and toString shows both fields for logging.
 */
package com.calvevo.starter.util;

/**
 * The reply of the OneAgent helper program, read with Gson. status is "success" when the helper
 * worked; result is a JSON string holding an array of HelperResult entries.
 */
public class AgentHelperResult {

    private String status;

    private String result;

    public String getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "AgentHelperResult{status=" + status + ", result=" + result + "}";
    }
}
