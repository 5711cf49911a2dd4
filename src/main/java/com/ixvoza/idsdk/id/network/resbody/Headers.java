/*
 * Has no fields, so when Gson reads a link's headers object into it, every member is ignored.
 */
package com.ixvoza.idsdk.id.network.resbody;

public final class Headers {
}
