/*
 * Sends one Request and returns its Response; close releases the client.
 */
package com.normezo.sdk;

import java.io.IOException;

interface Transport {
    Response execute(Request request, BufferPool bufferPool) throws IOException;
    void close();
}
