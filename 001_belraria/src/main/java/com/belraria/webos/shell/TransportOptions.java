package com.belraria.webos.shell;

/**
 * The transport chosen on the command line. The host may be null and the port 0 for the
 * transport's defaults.
 */
public class TransportOptions
{
    private final String protocol;
    private final String host;
    private final int port;

    public TransportOptions(String protocol, String host, int port)
    {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }
}
