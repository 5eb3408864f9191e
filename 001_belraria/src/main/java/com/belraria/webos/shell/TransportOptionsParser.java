/*
 * Turns the command-line options --transport, --host and --port into a TransportOptions value. The
 * constructor registers the three options on a shared jargs parser, and parse later reads their
 * values from it. A --transport value wins over --host and --port. Without it, both of those must
 * be given to build a "novacom" transport, and null is returned when neither path applies.
 */
package com.belraria.webos.shell;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.IllegalOptionValueException;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

public class TransportOptionsParser
{
    private CmdLineParser parser;
    private Option hostOption;
    private Option portOption;
    private Option transportOption;

    public TransportOptionsParser(CmdLineParser parser)
    {
        this.parser = parser;
        hostOption = parser.addStringOption("host");
        portOption = parser.addIntegerOption("port");
        transportOption = parser.addStringOption("transport");
    }

    public TransportOptions parse() throws OptionException
    {
        String transport = (String) parser.getOptionValue(transportOption);
        if (transport != null) {
            String protocol = null;
            String host = null;
            // Port stays 0 when the transport value has no port segment.
            int port = 0;

            // Splits as protocol[:host[:port]], so "novacom:dev:5000" gives novacom, dev and 5000,
            // while a fourth segment is rejected. Trailing empty segments are dropped by split, so
            // "novacom:dev:" yields two segments.
            String[] segments = transport.split(":");
            if (segments.length == 1) {
                protocol = segments[0];
            } else if (segments.length == 2) {
                protocol = segments[0];
                host = segments[1];
            } else if (segments.length == 3) {
                protocol = segments[0];
                host = segments[1];

                try {
                    port = Integer.valueOf(segments[2]);
                } catch (NumberFormatException e) {
                    throw new IllegalOptionValueException(transportOption, transport);
                }
                // The same range as --port.
                if (port < 0 || port > 65535) {
                    throw new IllegalOptionValueException(transportOption, transport);
                }
            } else {
                throw new IllegalOptionValueException(transportOption, transport);
            }

            return new TransportOptions(protocol, host, port);
        }

        String host = (String) parser.getOptionValue(hostOption);
        // An empty --host, or a missing --port, falls through to return null.
        if (host != null && host.length() > 0) {
            Integer portValue = (Integer) parser.getOptionValue(portOption);
            if (portValue != null) {
                int port = portValue.intValue();
                if (port < 0 || port > 65535) {
                    throw new IllegalOptionValueException(portOption, String.valueOf(port));
                }

                return new TransportOptions("novacom", host, port);
            }
        }

        return null;
    }
}
