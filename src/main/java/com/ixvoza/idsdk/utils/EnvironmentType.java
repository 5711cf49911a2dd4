/*
 * Defines a fixed set of four environment constants for selection.
 */
package com.ixvoza.idsdk.utils;

public enum  EnvironmentType {
    STAGING,
    STAGINGREF,
    PROD,
    LOCAL

}
