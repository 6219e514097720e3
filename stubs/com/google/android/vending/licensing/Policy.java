/*
 * Stand-in for the Play licensing client's Policy: not served by any registry. Only what this
 * project calls: the three response codes, taking a server response, and the access decision.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;

    void processServerResponse(int response);

    boolean allowAccess();
}
