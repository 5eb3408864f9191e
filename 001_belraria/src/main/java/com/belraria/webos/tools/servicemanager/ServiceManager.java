package com.belraria.webos.tools.servicemanager;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.OSVersion;
import com.belraria.webos.device.RemoteProcess;
import com.belraria.webos.tools.fileio.JSONInputStream;
import com.belraria.webos.tools.internal.servicemanager.LS1Stream;
import com.belraria.webos.tools.internal.servicemanager.LS2Stream;
import com.belraria.webos.util.DeviceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Manage Luna services. An instance of this class is associated with
 * a single device.
 * 
 */
public class ServiceManager {

	/**
	 * Logger.
	 */
	@SuppressWarnings("hiding")
    protected final Logger logger = Logger.getLogger("com.belraria.webos.tools.servicemanager");
	
	
	/**
	 * The device connection.
	 */
	protected DeviceConnection connection;
	
	/**
	 * Create a new service manager instance to connect to a device.
	 * 
	 * @param connection the device connection.
	 */
	public ServiceManager(DeviceConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Get the device connection.
	 * 
	 * @return The device connection.
	 */
	protected DeviceConnection getConnection() {
		return this.connection;
	}
	
	/**
	 * Send a JSON request.
	 * 
	 * @param options desired -f|--format and -i|--interactive options.
	 * @param serviceName the Luna service name to call.
	 * @param methodName the method name to call.
	 * @param params the parameters sent with the request.
	 * @return A stream connected to the requested service.
	 * @throws IOException if an I/O error occurs.
	 */
	public JSONInputStream lunaSend(
			String[] options, String serviceName, String methodName, JSONObject params
		) throws IOException {
		OSVersion osver = getConnection().getOSVersion();
        this.logger.finest("version: " + osver.toString());
        if (osver.compareTo(OSVersion.VERSION150) < 0) {
            // build command line and run
            boolean interactive = true;
            List<String> command = new ArrayList<String>();
            command.add("/usr/bin/luna-send");
            // "-i" is always passed here, and a caller's own "-i" is skipped below so it is not
            // given twice.
            command.add("-i");
            for (String opt: options) {
                if (!opt.equals("-i")) {
                    command.add(opt);
                }
            }
            command.add("luna://" + serviceName + "/" + methodName);
            if (params != null) {
                // No shell runs on this path, so the JSON goes as a single argument without
                // quoting.
                String par = params.toString();
                command.add(par);
            }
            // This path always runs interactively, whatever the options say.
            RemoteProcess process = getConnection().runCommand(interactive, command.toArray(new String[command.size()]));
            // return wrapped stream
            return new LS1Stream(process.getInputStream());
        } else {
            // build command line for exec into shell and run
            String[] shellCmd;
            boolean interactive = false;
            List<String> command = new ArrayList<String>();
            command.add("/usr/bin/luna-send");
            for (String opt: options) {
                command.add(opt);
                // On this path the process is interactive only when the caller passed "-i".
                if (opt.equals("-i")) {
                    interactive = true;
                }
            }
            command.add("palm://" + serviceName + "/" + methodName);
            if (params != null) {
                // escape embedded single quotes for the shell
                String par = params.toString().replace("'", "'\\''");
                command.add("'" + par + "'");
            } else {
                // An empty quoted argument still fills the parameter position when there are no
                // params.
                command.add("''");
            }
            // Stderr is dropped so only luna-send's output reaches the wrapped stream.
            command.add("2>/dev/null");
       
            // Execute shell command since the parameters have to be
            // passed in 'single quotes'.
            shellCmd = DeviceUtil.getShellCommand(command.toArray(new String[command.size()]));
            
            RemoteProcess process = getConnection().runCommand(interactive, shellCmd);
            // return wrapped stream
            return new LS2Stream(process.getInputStream());
        }		
	}
}
