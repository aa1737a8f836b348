// Stand-in for the in-app billing helper's result of a setup, query, purchase or consume.
package com.rensabex.celebrity.util;

public class IabResult {
    private final boolean success;

    IabResult(boolean success) {
        this.success = success;
    }

    public boolean isFailure() {
        return !success;
    }
}
