/*
 * Checked exception with two constructors: one wraps an underlying cause, the other carries only a
 * message.
 */
package com.ixvoza.idsdk.id.exceptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AesException extends Exception {
     
    public AesException(@Nullable Throwable throwable) {
        super(throwable);
    }
    
    public AesException(@NotNull String message) {
        super(message);
    }
}
