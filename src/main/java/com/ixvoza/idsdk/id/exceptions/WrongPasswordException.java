/*
 * Checked exception with no fields; catching its type is the only signal.
 */
package com.ixvoza.idsdk.id.exceptions;

public final class WrongPasswordException extends Exception {
}
