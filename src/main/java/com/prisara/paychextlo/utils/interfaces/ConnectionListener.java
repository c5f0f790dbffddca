package com.prisara.paychextlo.utils.interfaces;

import java.io.BufferedInputStream;

/**
 * Receives the response stream of a Connection on the UI thread; null when the request failed.
 */
public interface ConnectionListener {
    void ready(BufferedInputStream stream);
}
