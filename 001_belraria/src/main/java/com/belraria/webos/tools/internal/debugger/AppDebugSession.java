package com.belraria.webos.tools.internal.debugger;

import com.belraria.webos.tools.debugger.V8DebugStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class communicates with a V8 Debugger instance and is used
 * by the debugger client to manage an application debug session.
 * <p>
 * Requests are sent using sendRequest() and received through a
 * Dispatcher which takes care of correlating the responses
 * with the requests.  Events are asynchronously received by
 * the event handler by adding listeners through addEventListener().
 * <p>
 * A debug session is started by calling start() and ended by calling
 * terminate().  The session can be monitored by adding listeners
 * with addSessionListener().
 */
public class AppDebugSession implements Dispatcher.DispatchListener {
	private String appId;
	private V8DebugStream stream;
	private Dispatcher dispatcher;
	/**
	 * Separate from terminated: disconnect() sets only this flag, and stopped() then leaves
	 * terminated false, so isTerminated() stays false after a plain disconnect.
	 */
	private boolean disconnected;
	private volatile boolean terminated;
	private List<SessionListener> sessionListeners = new ArrayList<SessionListener>();
	/**
	 * Last seq handed out. The first request gets 1, so 0 never appears as a seq, which Dispatcher
	 * reads as "no seq".
	 */
	private int lastRequestNumber;
	private String sessionId;
	
	/**
	 * Construct a new debug session instance that communicates over
	 * the given stream.  The session isn't actually started until
	 * the start() method is called.
	 * 
	 * @param stream communication stream connected to a V8 Debugger 
	 * 			socket service.
	 * @param appId the application id of this session
	 */
	public AppDebugSession(V8DebugStream stream, String appId) {
		this.stream = stream;
		this.appId = appId;
		dispatcher = new Dispatcher(stream, this);
		// For appId "a" started at millisecond 1000 this gives "a-1000".
		this.sessionId = appId + "-" + Long.toString(System.currentTimeMillis());
	}

	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Start the debug session.  This starts the internal event and 
	 * request/response dispatcher as well as the event reader thread.
	 */
	public void start() {
		dispatcher.start();
	}
	
	/**
	 * Returns the application id this session is connected to.
	 * 
	 * @return the application id this session is connected to.
	 */
	public String getAppId() {
		return appId;
	}
	
	/**
	 * Returns true if the session has already been terminated.
	 * 
	 * @return true if the session has already been terminated.
	 */
	public boolean isTerminated() {
		return terminated;
	}
	
	/**
	 * Returns true if the session is still connected to the underlying 
	 * V8 Debugger.
	 * 
	 * @return true if the session is still connected to the underlying
	 * 			V8 Debugger
	 */
	public boolean isConnected() {
		return !disconnected;
	}
	
	/**
	 * Disconnect from the remote service and stop the dispatcher.
	 * Does nothing if already disconnected.
	 */
	public void disconnect() {
		if (!disconnected) {
			disconnected = true;
			dispatcher.stop(false);
		}
	}
	
	/**
	 * Terminate the session and stop the dispatcher.
	 * Does nothing if already terminated.
	 */
	public void terminate() {
		if (!terminated) {
			terminated = true;
			dispatcher.stop(false);
		}
	}
	
	/**
	 * Called when the dispatcher has been terminated.
	 */
	public void stopped() {
		// A stop caused by neither terminate() nor disconnect(), such as the stream closing, is
		// recorded as termination.
		if (!terminated && !disconnected) {
			terminated = true;
		}
		fireSessionEvent();
		// Listeners are dropped after this one notification, so a second stopped() call finds none
		// to notify.
		synchronized (sessionListeners) {
			sessionListeners.clear();
		}
	}
	
	/**
	 * Clear breakpoint # from head of stack, recurse to next bp and finally call runnable
	 * when all bps are cleared.
	 * 
	 * @param d dispatcher
	 * @param bpNumbers breakpoint numbers still to clear
	 * @param r run once all breakpoints are handled
	 */
	final private void clearBp(final Dispatcher d, final List<Integer> bpNumbers, final Runnable r) {
		// Each clear is sent only after the previous one was answered or failed, so at most one is
		// in flight. A failed or unbuildable request moves on to the next number. r runs once the
		// list is empty, and at once for an empty list.
		if (!bpNumbers.isEmpty()) {
			int num = bpNumbers.get(0);
			// The list is consumed in place, so callers must not reuse it.
			bpNumbers.remove(0);
			try {
				JSONObject clearBp = getClearBreakpointRequest(num);
				d.sendRequest(clearBp, new Dispatcher.ResponseListener() {
					public void responseReceived(JSONObject request, JSONObject response) {
						clearBp(d, bpNumbers, r);
					}
					public void requestFailed(JSONObject request) {
						clearBp(d, bpNumbers, r);
					}
				});
			}
			catch (IOException e) {
				this.clearBp(d, bpNumbers, r);
			} catch (JSONException e) {
				this.clearBp(d, bpNumbers, r);
			}			
		} else {
			r.run();
		}
	}
	
	/**
	 * Call when session is done responding/listening to events, but just before
	 * client is closing for real. This is useful to ensure that the JavaScript
	 * debugger contexts used by the launched app have no breakpoints set.
	 * @param r run when the cleanup dispatcher has stopped
	 */
	protected void cleanupDebugState(final Runnable r) {
		// Enumerate all breakpoints and delete them.
		final Dispatcher d = new Dispatcher(stream, new Dispatcher.DispatchListener() {
			public void stopped() {
				r.run();
			}});
		// Started before any request is queued so its writer thread can drain the queue.
		d.start();
		final List<Integer> bpNumbers = new ArrayList<Integer>();
		// Each outcome of the list request leads here: a response, a failure or a thrown
		// exception. This clears the collected numbers and then stops d.
		final Runnable next = new Runnable() {
			public void run() {
				clearBp(d, bpNumbers, new Runnable() {
					public void run() {
						d.stop(true); // stopping the dispatcher closes the connection
					}
				});
			}
		};
		try {
			JSONObject listBreakpoints = getListBreakpointsRequest();
			d.sendRequest(listBreakpoints, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					// read bp #s from response
					try {
						// An unsuccessful reply, or one without a breakpoints array, leaves the
						// list empty. A parse error midway keeps the numbers read before it.
						if (response.getBoolean("success")) {
							JSONObject body = response.getJSONObject("body");
							JSONArray breakpoints = body.optJSONArray("breakpoints");
							if (breakpoints != null) {
								for (int i=0; i < breakpoints.length(); i++) {
									JSONObject breakpoint = breakpoints.getJSONObject(i);
									int number = breakpoint.getInt("number_");
									bpNumbers.add(number);
								}
							}
						}
					} catch (JSONException e) {
						
					}
					next.run();
				}
				public void requestFailed(JSONObject request) {
					next.run();
				}
			});
		}
		catch (JSONException e) {
			next.run();
		}
		catch (IOException e) {
			next.run();
		}		
	}
	
	/**
	 * Sends a request through the dispatcher and correlates the
	 * response using the sequence number of the request.  Ok
	 * if called when terminated.
	 * 
	 * @param request request to send
	 * @param handler response listener
	 */
	public void sendRequest(JSONObject request, Dispatcher.ResponseListener handler) throws IOException {
		// After termination the handler hears requestFailed instead of the call throwing, and
		// anything the handler throws is swallowed.
		if (isTerminated()) {
			try {
				handler.requestFailed(request);
			} catch (Exception ignore) {}
			return;
		}
		// The number is consumed even if the checks below reject the request.
		int seqNum = ++lastRequestNumber;
		try {
			// Any seq the caller put in is overwritten.
			request.put("seq", seqNum);
			if (!request.has("type")) {
				request.put("type", "request");
			}
			else if (!request.getString("type").equals("request")) {
				throw new IOException("invalid type value");
			}
			// Read only to require a string command. Without one the request is rejected with an
			// IOException and never queued.
			request.getString("command");
			request.optJSONObject("arguments");
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
		
		dispatcher.sendRequest(request, handler);
	}
		
	 /**
	  * Adds a listener to be notified when the debug session
	  * is terminated.
	  * 
	  * @param listener the listener to notify when the session
	  * 		terminates
	  */
	 public void addSessionListener(SessionListener listener) {
		 synchronized (sessionListeners) {
			 if (!sessionListeners.contains(listener)) {
				 sessionListeners.add(listener);
			 }
		 }
	 }
	
	 /**
	  * Removes the listener from the list of listeners notified when 
	  * the session is terminated.
	  * 
	  * @param listener the listener to remove
	  */
	 public void removeSessionListener(SessionListener listener) {
		 synchronized (sessionListeners) {
			 sessionListeners.remove(listener);
		 }
	 }
	
	 /**
	  * Notify all listeners that the debug session was terminated
	  * or the remote debugger service disconnected.
	  */
	 protected void fireSessionEvent() {
		 SessionListener[] listeners = null;
		 synchronized (sessionListeners) {
			 // Listeners are copied under the lock and called outside it, so a listener may add or
			 // remove listeners while being notified.
			 listeners = sessionListeners.toArray(new SessionListener[sessionListeners.size()]);
		 }
		 for (SessionListener listener : listeners) {
			 try {
				 listener.sessionTerminated();
			 } catch (Exception ignore) {}
		 }
	 }
	 
	 /**
	  * Adds a listener to be notified when an event is fired
	  * from the debugger.
	  * 
	  * @param listener the listener to notify when an event is
	  * 		received.
	  */
	 public void addEventListener(Dispatcher.EventListener listener) {
		 dispatcher.addEventListener(listener);
	 }
	
	 /**
	  * Removes the listener from the list of listeners notified when 
	  * an event is received from the debugger.
	  * 
	  * @param listener the listener to remove
	  */
	 public void removeEventListener(Dispatcher.EventListener listener) {
		 dispatcher.removeEventListener(listener);
	 }
	 
	/**
	 * Returns the JSON request object for a debug break command.
	 * 
	 * @return the JSON request object for a debug break command.
	 */
	public JSONObject getBreakRequest() throws JSONException {
		JSONObject content = new JSONObject();
		content.put("command", "break");
		return content;
	}
	
	/**
	 * Returns the JSON request object for a debug continue command.
	 * 
	 * @return the JSON request object for a debug continue command.
	 */
	public JSONObject getContinueRequest() throws JSONException {
		JSONObject content = new JSONObject();
		content.put("command", "continue");
		return content;
	}
	
	/**
	 * Returns the JSON request object for a debug continue step-over command.
	 * 
	 * @return the JSON request object for a debug continue step-over command.
	 */
	public JSONObject getContinueStepOverRequest() throws JSONException {
		JSONObject args = new JSONObject();
		args.put("stepaction", "next");
		JSONObject content = new JSONObject();
		content.put("command", "continue");
		content.put("arguments", args);
		return content;
	}
	
	/**
	 * Returns the JSON request object for a debug continue step-in command.
	 * 
	 * @return the JSON request object for a debug continue step-in command.
	 */
	public JSONObject getContinueStepInRequest() throws JSONException {
		JSONObject args = new JSONObject();
		args.put("stepaction", "in");
		JSONObject content = new JSONObject();
		content.put("command", "continue");
		content.put("arguments", args);
		return content;
	}
	
	/**
	 * Returns the JSON request object for a debug continue step-out command.
	 * 
	 * @return the JSON request object for a debug continue step-out command.
	 */
	public JSONObject getContinueStepOutRequest() throws JSONException {
		JSONObject args = new JSONObject();
		args.put("stepaction", "out");
		JSONObject content = new JSONObject();
		content.put("command", "continue");
		content.put("arguments", args);
		return content;
	}
	
	/**
	 * Returns the JSON request object for a scripts retrieval request.
	 * 
	 * @return the JSON request object for a scripts request.
	 */
	public JSONObject getScriptsRequest() throws JSONException {
		JSONObject args = new JSONObject();
		args.put("types", 0x7);
		args.put("includeSource", true);
		// Only scripts matching the application id are requested.
		args.put("filter", appId);
		JSONObject content = new JSONObject();
		content.put("command", "scripts");
		content.put("arguments", args);
		return content;
	}
	
	/**
	 * Returns the JSON request object for a scripts retrieval request.
	 * 
	 * @return the JSON request object for a scripts request.
	 */
	public JSONObject getScriptsRequest(int scriptId) throws JSONException {
		JSONObject args = new JSONObject();
		args.put("types", 0x7);
		// Asks for the single script with this id, source included, with no name filter.
		JSONArray ids = new JSONArray().put(scriptId);
		args.put("ids", ids);
		args.put("includeSource", true);
		JSONObject content = new JSONObject();
		content.put("command", "scripts");
		content.put("arguments", args);
		return content;
	}
	
	/**
	 * Returns the JSON request object for a source request.
	 * 
	 * @return the JSON request object for a source request.
	 */
	public JSONObject getSourceRequest(int frameIndex) throws JSONException {
		JSONObject args = new JSONObject();
		args.put("frame", frameIndex);
		JSONObject content = new JSONObject();
		content.put("command", "source");
		content.put("arguments", args);
		return content;
	}

	/**
	 * Returns the JSON request object for a backtrace request.
	 * 
	 * @return the JSON request object for a backtrace request.
	 */
	public JSONObject getBacktraceRequest() throws JSONException {
		JSONObject content = new JSONObject();
		content.put("command", "backtrace");
		return content;
	}

	/**
	 * Returns the JSON request object for a listbreakpoints 
	 * request.
	 * 
	 * @return the JSON request object for a listbreakpoints 
	 * 			request.
	 */
	public JSONObject getListBreakpointsRequest() throws JSONException {
		JSONObject content = new JSONObject();
		content.put("command", "listbreakpoints");
		return content;
	}
	
	/**
	 * Returns the JSON request object for a setbreakpoint 
	 * request.
	 * 
	 * @return the JSON request object for a setbreakpoint 
	 * 			request.
	 */
	public JSONObject getSetBreakpointRequest(String target, int line) throws JSONException {
		JSONObject args = new JSONObject();
		args.put("type", "script");
		args.put("target", target);
		args.put("line", line);
		JSONObject content = new JSONObject();
		content.put("command", "setbreakpoint");
		content.put("arguments", args);
		return content;
	}
	
	/**
	 * Returns the JSON request object for a clearbreakpoint 
	 * request.
	 * 
	 * @param bpNumber the breakpoint number to clear.
	 * 
	 * @return the JSON request object for a clearbreakpoint 
	 * 			request.
	 */
	public JSONObject getClearBreakpointRequest(int bpNumber) throws JSONException {
		JSONObject args = new JSONObject();
		args.put("breakpoint", bpNumber);
		JSONObject content = new JSONObject();
		content.put("command", "clearbreakpoint");
		content.put("arguments", args);
		return content;
	}
	
	/**
	 * Returns the JSON request object for a changebreakpoint 
	 * request.
	 * 
	 * @param bpNumber the breakpoint number to change.
	 * @param enabled true if being enabled, false if being disabled.
	 * 
	 * @return the JSON request object for a changebreakpoint 
	 * 			request.
	 */
	public JSONObject getChangeBreakpointRequest(int bpNumber, boolean enabled) throws JSONException {
		JSONObject args = new JSONObject();
		args.put("breakpoint", bpNumber);
		args.put("enabled", enabled);
		JSONObject content = new JSONObject();
		content.put("command", "changebreakpoint");
		content.put("arguments", args);
		return content;
	}
	
	public interface SourceFetchListener {
		void fetchSuccess();
		void fetchFailed();
	}
	
	/**
	 * Fetches one script's source and writes it to destFile. fetchSuccess is reported whenever the
	 * debugger answers success, including an empty body or a failed write. fetchFailed covers an
	 * unsuccessful answer, an answer whose script cannot be read, a failed request, or a request
	 * that could not be built or sent.
	 */
	public void fetchSourceFile(final File destFile, int scriptId, final SourceFetchListener listener) {
		try {
			JSONObject request = getScriptsRequest(scriptId);
			sendRequest(request, new Dispatcher.ResponseListener() {
				public void responseReceived(JSONObject request, JSONObject response) {
					try {
						if (response.getBoolean("success")) {
							JSONArray body = response.getJSONArray("body");

							// only the first returned script is written
							if (body.length() > 0) {
								JSONObject script = body.getJSONObject(0);
								// Read only to require a name. A script without one, or without
								// source, is not written.
								script.getString("name");
								String sourceCode = script.getString("source");
								try {
									updateSource(destFile, sourceCode);
								} catch (IOException e) {
									
								}
							}
							listener.fetchSuccess();
							return;
						}
						listener.fetchFailed();
						return;
					} catch (JSONException e) {
						listener.fetchFailed();
						return;
					}
				}
				public void requestFailed(JSONObject request) {
					listener.fetchFailed();
				}
			});
		}
		catch (JSONException e) {
			listener.fetchFailed();
		} catch (IOException e) {
			listener.fetchFailed();
		}
	}

	private void updateSource(File file, String sourceCode) throws IOException {
		// Parent directories are created only when both the file and its parent are missing. If
		// that fails, nothing is written.
		if (!file.exists() && !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
			throw new IOException("could not create file " + file);
		}
		FileOutputStream output = null;
		try {
			// Opening truncates an existing file, so previous content is replaced, not appended
			// to.
			output = new FileOutputStream(file);
			// getBytes() encodes with the platform default charset.
			output.write(sourceCode.getBytes());
			output.flush();
		} finally {
			if (output != null) {
				try {output.close();} catch (IOException ignore) {}
			}
		}
	}

	public interface SessionListener {
		void sessionTerminated();
	}
}
