/*
 * A transport names its protocol, host and port, and lists the devices it can reach.
 */
package com.belraria.webos.device;

import java.io.IOException;

public interface Transport {
    String getProtocol();
    String getHost();
    int getPort();

    Device[] getAllDevices() throws IOException;
}
