/*
 * Single-method callback taking a Result, so a lambda or method reference can implement it.
 */
package com.ixvoza.idsdk.id.utils;

public interface ISdkResult {
    void onResult(final Result result);
}
