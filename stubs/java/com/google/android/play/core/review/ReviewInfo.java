/*
 * Stand-in for the Play In-App Review token. Not the vendor's code. toString() carries
 * "isNoOp=true" or "isNoOp=false" (see ReviewManager for the rule) and the package it was made for.
 */
package com.google.android.play.core.review;

public final class ReviewInfo {

    private final String packageName;
    private final String installer;
    private final boolean noOp;
    boolean launched;

    ReviewInfo(String packageName, String installer, boolean noOp) {
        this.packageName = packageName;
        this.installer = installer;
        this.noOp = noOp;
    }

    boolean isNoOp() {
        return noOp;
    }

    @Override
    public String toString() {
        return "ReviewInfo{packageName=" + packageName + ", installer=" + installer + ", isNoOp=" + noOp + "}";
    }
}
