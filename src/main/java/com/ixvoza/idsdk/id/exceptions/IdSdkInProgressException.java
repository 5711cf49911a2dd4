/*
 * Checked exception without message or cause; its type alone carries meaning.
 */
package com.ixvoza.idsdk.id.exceptions;

public final class IdSdkInProgressException extends Exception {
}
