/*
 * Checked exception whose only constructor wraps a cause, which may be null.
 */
package com.ixvoza.idsdk.id.exceptions;

import org.jetbrains.annotations.Nullable;

public final class RsaException extends Exception {

   
    public RsaException(@Nullable Throwable throwable) {
        super(throwable);
    }
}
