// Stand-in for the app store's in-app billing client result (response code and message). Part of
// the billing stand-in that answers as a store where this app is NOT bought; it only carries values.
package com.pelmeren.aimp.rc.billing.iab;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + IabHelper.getResponseDesc(response) + ")";
    }
}
