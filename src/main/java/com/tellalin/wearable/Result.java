package com.tellalin.wearable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outcome of an operation: a value on success, or the error that made it fail.
 *
 * @param <T> type of the value
 */
public final class Result<T> {

    @Nullable
    private final T mValue;

    @Nullable
    private final Throwable mError;

    /**
     * Success depends on the error alone, so success(null) is a success whose value is null.
     */
    private Result(@Nullable T value, @Nullable Throwable error) {
        mValue = value;
        mError = error;
    }

    @NonNull
    public static <T> Result<T> success(@Nullable T value) {
        return new Result<>(value, null);
    }

    @NonNull
    public static <T> Result<T> failure(@NonNull Throwable error) {
        // A null error here would make success() return true.
        return new Result<>(null, error);
    }

    public boolean success() {
        return mError == null;
    }

    /**
     * The value of a successful result; null for a failure.
     */
    @Nullable
    public T value() {
        return mValue;
    }

    /**
     * The error of a failed result; null for a success.
     */
    @Nullable
    public Throwable error() {
        return mError;
    }

    @NonNull
    @Override
    public String toString() {
        return success() ? "Result{value=" + mValue + '}' : "Result{error=" + mError + '}';
    }
}
