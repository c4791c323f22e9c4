package com.tellalin.wearable.firmwareupgrade;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * An exception used to represent an HTTP error.
 */
public class HttpException extends IOException
{
    private static final long serialVersionUID = -76738985411216068L;
    private final int mCode;

    HttpException(int code, @NonNull String message)
    {
        super(message);
        mCode = code;
    }

    /**
     * Get the HTTP error code.
     *
     * @return The HTTP error code.
     */
    public int code()
    {
        return mCode;
    }

    @Override
    public String toString()
    {
        // Reads like "HttpException 404: Not Found", with the server's status text as the message.
        return HttpException.class.getSimpleName() + ' ' + mCode + ": " + getMessage();
    }
}
