/*
 * Stand-in for the AdColony SDK's video ad listener, which cannot be had here.
 */
package com.jirbo.adcolony;

public interface AdColonyVideoListener {
    void onAdColonyVideoFinished();
}
