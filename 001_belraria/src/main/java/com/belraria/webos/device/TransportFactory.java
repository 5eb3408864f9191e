package com.belraria.webos.device;

import com.belraria.webos.device.transports.NovacomTransport;
import com.belraria.webos.device.transports.SshTransport;

/**
 * Factory class for device data transports.
 *
 */
public class TransportFactory {
    /**
     * Thrown for a protocol name that neither overload knows.
     */
    public static class TransportFactoryException extends CoreException {
        private static final long serialVersionUID = 1839786371302709590L;
        public TransportFactoryException(String message) {
            super(message);
        }
    }

    /**
     * Returns a transport with default parameters.
     *
     * @param protocol
     *            <code>novacom</code> or <code>ssh</code>
     * @return a transport for the specified protocol
     */
    public Transport getTransport(String protocol)
        throws TransportFactoryException {

        // Names are matched exactly and case-sensitively; only novacom and ssh are known, and a
        // null protocol throws NullPointerException.
        if (protocol.equals("novacom")) {
            return new NovacomTransport();
        }

        if (protocol.equals("ssh")) {
            return new SshTransport();
        }

        throw new TransportFactoryException("transport not found");
    }

    /**
     * Returns a transport with specified host and port.
     *
     * @param protocol
     *            <code>novacom</code> or <code>ssh</code>
     * @param host
     *            the host to connect to
     * @param port
     *            the port to connect to
     * @return a transport for the specified protocol
     */
    public Transport getTransport(String protocol, String host, int port)
        throws TransportFactoryException {

        // Same names as the default overload; host and port go to the transport constructor
        // unchecked.
        if (protocol.equals("novacom")) {
            return new NovacomTransport(host, port);
        }

        if (protocol.equals("ssh")) {
            return new SshTransport(host, port);
        }

        throw new TransportFactoryException("transport not found");
    }
}
