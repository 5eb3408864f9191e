package com.belraria.webos.tools.debugger;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.RemotePort;
import com.belraria.webos.tools.fileio.JSONInputStream;
import com.belraria.webos.tools.internal.debugger.V8DebugStreamImpl;
import com.belraria.webos.tools.servicemanager.ServiceManager;
import com.belraria.webos.util.ServiceUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager class that is used to perform debugging operations on a
 * <code>DeviceConnection</code>.
 */
public class DebugManager {

	protected DeviceConnection connection;

	public DebugManager(DeviceConnection connection) {
		this.connection = connection;
	}

	protected DeviceConnection getConnection() {
		return connection;
	}

	/**
	 * Enables V8 remote debugging in luna-sysmgr and returns a
	 * V8DebugStream that
	 * can be used to perform remote debugging.  Once the caller has
	 * finished debugging
	 * operations, the V8DebugStream should be closed.
	 *
	 * @param debugPort The port used to send debugging information.
	 * @return A V8DebugStream that is appropriate for performing V8 remote debugging
	 * @throws IOException If there is a problem writing the debugging information or
	 *   reading the responses from the device.
	 */
	public V8DebugStream debugLunaSysMgr(int debugPort) throws IOException {
		JSONObject params;
		JSONInputStream lsStream;

		// Set the javascript flags
		params = new JSONObject();
		try {
			params.put("flags", "--debugger_agent");

		} catch (JSONException e) {
			// JSON errors are rethrown as IOException so callers deal with one checked exception
			// type.
			throw new IOException("JSON error: "+e);
		}

		// Flags are set before the debugger is enabled. Each step reads its single reply and
		// checks it, so a failed step throws before the later steps or the port are reached.
		lsStream = new ServiceManager(getConnection()).lunaSend(new String[]{"-n", "0"}, "com.belraria.systemmanager", "setJavascriptFlags", params);
		try {
			JSONObject response =  lsStream.readJSONObject();
			ServiceUtil.checkResponseSuccess(response);
		} catch (JSONException e) {
			throw new IOException("JSON error: "+e);
		} finally {
			// Closed even when the reply check throws.
			lsStream.close();
		}

		// Enable debugging
		params = new JSONObject();
		try {
			params.put("enable", true);

		} catch (JSONException e) {
			throw new IOException("JSON error: "+e);
		}

		lsStream = new ServiceManager(getConnection()).lunaSend(new String[]{"-n", "0"}, "com.belraria.systemmanager", "debugger", params);
		try {
			JSONObject response =  lsStream.readJSONObject();
			ServiceUtil.checkResponseSuccess(response);
		} catch (JSONException e) {
			throw new IOException("JSON error: "+e);
		} finally {
			lsStream.close();
		}

		// Use the remote port to create a stream.
		RemotePort remotePort = getConnection().openPort(debugPort);
		// The caller owns the returned stream and the port under it, and must close it when
		// debugging ends.
		return new V8DebugStreamImpl(remotePort);
	}

	/**
	 * Starts remote debugging on the debugPort.  Returns a V8DebugStream
	 * that
	 * can be used to perform remote debugging.  Once the caller has
	 * finished debugging
	 * operations, the V8DebugStream should be closed.
	 *
	 * @param debugPort The port used to send debugging information.
	 * @return A V8DebugStream that is appropriate for performing V8 remote debugging
	 * @throws IOException If there is a problem opening the debugging port.
	 */
	public V8DebugStream debug(int debugPort) throws IOException {
		// Use the remote port to create a stream.
		RemotePort remotePort = getConnection().openPort(debugPort);
		// Opens the port only; unlike debugLunaSysMgr, nothing is sent to the device first.
		return new V8DebugStreamImpl(remotePort);
	}

}
