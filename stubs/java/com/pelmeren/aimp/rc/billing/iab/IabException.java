// Stand-in for the app store's in-app billing client exception (carries an IabResult). Part of the
// billing stand-in that answers as a store where this app is NOT bought; it only carries values.
package com.pelmeren.aimp.rc.billing.iab;

public class IabException extends Exception {
    private final IabResult result;

    public IabException(int response, String message) {
        super(message);
        this.result = new IabResult(response, message);
    }

    public IabResult getResult() {
        return result;
    }
}
