package com.belraria.webos.tools.internal.debugger;

import com.belraria.webos.tools.debugger.V8DebugStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class used by AppDebugSession to manage communication
 * with the V8 Debugger service and managing the correlation of
 * requests and responses, and notifying a DispatchListener
 * when the dispatcher has terminated.
 */
public class Dispatcher {	
	private V8DebugStream stream;
	private volatile boolean terminated;
	/**
	 * FIFO of requests awaiting the writer thread. It is also the monitor the writer waits on and
	 * terminate() notifies.
	 */
	private List<JSONObject> requestQueue = new ArrayList<JSONObject>();
	/**
	 * Handlers keyed by seq, kept from registration until a response or failure removes them.
	 */
	private Map<Integer,RequestHandler> requestHandlers = new HashMap<Integer,RequestHandler>();
	private List<EventListener> eventListeners = new ArrayList<EventListener>();
	private DispatchListener listener;
	private Thread readerThread;
	private Thread writerThread;
	private boolean waitForResponses;
	
	private static class RequestHandler {
		private int seq;
		private JSONObject request;
		private ResponseListener handler;
		
		public RequestHandler(int seq, JSONObject request, ResponseListener handler) {
			this.seq = seq;
			this.request = request;
			this.handler = handler;
		}
		
		public int getSeq() {
			return seq;
		}

		public JSONObject getRequest() {
			return request;
		}

		public ResponseListener getHandler() {
			return handler;
		}
		
	}
	
	/**
	 * Construct a new dispatcher that sends and reads
	 * requests using the given stream.  The DispatchListener 
	 * will be notified when the dispatcher terminates.
	 * 
	 * @param stream the communication stream
	 * @param listener notified when dispatcher has terminated
	 */
	public Dispatcher(V8DebugStream stream, DispatchListener listener) {
		this.stream = stream;
		this.listener = listener;
	}
	
	/**
	 * Start reader and writer threads.
	 */
	public void start() {
		// The reader handles responses and events. The writer sends queued requests and, on exit,
		// notifies the listener, so stopped() runs on the writer thread once per start().
		readerThread = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		});
		writerThread = new Thread(new Runnable () {
			public void run() {
				writeLoop();
			}
		});
		
		readerThread.start();
		writerThread.start();
	}
	
	public void stop(boolean waitForResponses) {
		this.waitForResponses = waitForResponses;
		terminate();
	}
	
	/**
	 * Terminate the dispatcher which will cause the reader
	 * and writer threads to stop if they aren't already stopped.
	 */
	private void terminate() {
		// Only the first call acts. The notify wakes a writer blocked in waitForRequest so it sees
		// terminated and leaves its loop.
		if (!terminated) {
			terminated = true;
			synchronized(requestQueue) {
				requestQueue.notify();
			}
			try {
				// Closing the stream ends the connection for the reader as well.
				stream.close();
			} catch (IOException ignore) {}
		}
	}
	
	/**
	 * Notify the dispatch listener that the dispatcher
	 * has stopped.
	 */
	private void terminated() {
		listener.stopped();
	}
	
	/**
	 * Read loop that reads JSON data from the V8 Debugger service and 
	 * dispatches it to the appropriate event or request response handler.
	 * This method is called from a thread started in start().
	 */
	private void readLoop() {
		while (!terminated) {
			try {
				JSONObject responseOrEvent = stream.readJSONObject();
				// A null read is treated as end of stream and stops the dispatcher.
				if (responseOrEvent == null) {
					terminate();
					continue;
				}
				
				String type = responseOrEvent.optString("type");
				// optString yields an empty string for a missing type, so untyped or unknown
				// messages fall through both branches and are dropped.
				if (type == null) continue;
				if (type.equals("response")) {
					responseReceived(responseOrEvent);
				}
				else if (type.equals("event")) {
					eventReceived(responseOrEvent);
				}
			}
			catch (IOException e) {
				terminate();
			}
		}
	}
	
	/**
	 * Push the given request on to the pending request queue
	 * and wake up the writer thread if waiting for new requests
	 * to send.
	 * 
	 * @param request the request to be put on the queue.
	 */
	private void pushRequest(JSONObject request) {
		synchronized (requestQueue) {
			requestQueue.add(request);
			requestQueue.notify();
		}
	}
	
	/**
	 * Removes the next request from the pending request queue
	 * and returns it if there is one, null if the queue is
	 * empty.
	 * 
	 * @return the next request in the pending request queue
	 * 			or null if the queue is empty.
	 */
	private JSONObject popRequest() {
		JSONObject request = null;
		synchronized (requestQueue) {
			if (!requestQueue.isEmpty()) {
				request = requestQueue.get(0);
				requestQueue.remove(0);
			}
		}
		return request;
	}
	
	/**
	 * Wait for the next request to be put on the queue.
	 */
	private void waitForRequest() {
		synchronized (requestQueue) {
			// The loop covers spurious wakeups and a terminate() between checks. Interrupts are
			// ignored, so only a new request or termination ends the wait.
			while (requestQueue.isEmpty() && !terminated) {
				try {
					requestQueue.wait();
				}
				catch (InterruptedException ignore) {}
			}
		}
	}
	
	/**
	 * Write loop that sends requests through the stream to the
	 * V8 Debugger service.  This method is called from a thread 
	 * started in start().
	 */
	private void writeLoop() {
		while (!terminated) {
			JSONObject request = null;
			// send waiting requests
			while ((request = popRequest()) != null) {
				try {
					System.out.println("sending request: " + request.toString(2));
				} catch (JSONException e) {}
				try {					
					stream.writeJSONObject(request);
					requestSent(request);
				} catch (IOException e) {
					// A write failure fails this request and stops the dispatcher. Whatever is
					// still queued is failed after the loop.
					requestFailed(request);
					terminate();
				}
			}
			
			// wait until next request
			if (!terminated) {
				waitForRequest();
			}
		}
		
		// pop off and deal with any queued requests that weren't sent out
		// they're probably now stuck waiting for a response
		JSONObject request = null;
		while ((request = popRequest()) != null) {
			requestFailed(request);
		}
		// requests already sent get no response once the stream is closed
		RequestHandler[] sent;
		synchronized (requestHandlers) {
			sent = requestHandlers.values().toArray(new RequestHandler[requestHandlers.size()]);
		}
		for (RequestHandler handler : sent) {
			requestFailed(handler.getRequest());
		}
		// Runs only once every queued or sent request has been failed, before the listener hears
		// stopped.
		terminated();
	}
	
	/**
	 * Register the request with the dispatcher.
	 * 
	 * @param seq request sequence number
	 * @param request request being sent
	 * @param handler request response handler
	 */
	private void addRequestHandler(int seq, JSONObject request, ResponseListener handler) {
		synchronized (requestHandlers) {
			requestHandlers.put(seq, new RequestHandler(seq, request, handler));
		}
	}
	
	/**
	 * Remove request handler that matches given sequence number
	 * or null if not registered.
	 * 
	 * @param seq the sequence number (response request_seq)
	 * @return RequestHandler for the matching sequence number
	 * 			or null if not registered.
	 */
	private RequestHandler removeRequestHandler(int seq) {
		RequestHandler handler = null;
		synchronized (requestHandlers) {
			Integer key = Integer.valueOf(seq);
			handler = requestHandlers.get(key);
			if (handler != null) {
				requestHandlers.remove(key);
			}
		}		
		return handler;
	}
	
	/**
	 * Notification that the request was sent to the V8 Debugger service.
	 * 
	 * @param request the request sent
	 */
	private void requestSent(JSONObject request) {
		// currently no-op
	}
	
	/**
	 * Notification that the request failed to be sent to the 
	 * V8 Debugger service and likely never will be since the
	 * socket has disconnected.
	 * 
	 * @param request the request that failed to be sent
	 */
	private void requestFailed(JSONObject request) {
		int req_seq = request.optInt("seq");
		// A seq of 0 counts as absent, and AppDebugSession numbers requests from 1.
		if (req_seq != 0) {
			RequestHandler handler = removeRequestHandler(req_seq);
			if (handler != null && handler.getHandler() != null) {
				try {
					handler.getHandler().requestFailed(request);
				} catch (Exception ignore) {}
			}
		}
	}

	/**
	 * Notification that a response was received over the
	 * socket, so a corresponding request handler should handle
	 * the response.
	 *  
	 * @param response response received from V8 Debugger service
	 */
	private void responseReceived(JSONObject response) {
		try {
			System.out.println("received response: " + response.toString(2));
			int req_seq = response.optInt("request_seq");
			if (req_seq != 0) {
				// The handler is removed on first match, so a repeated response for the same seq
				// is ignored.
				RequestHandler handler = removeRequestHandler(req_seq);
				if (handler != null && handler.getHandler() != null) {
					try {
						// Listener exceptions are swallowed so the reader thread keeps running.
						handler.getHandler().responseReceived(handler.getRequest(), response);
					} catch (Exception ignore) {}
				}
			}
		} catch (JSONException e) {
			// mangled response?
		}
	}
	
	/**
	 * Notification that an unsolicited event was received 
	 * over the socket.
	 * 
	 * @param object the event received.
	 */
	private void eventReceived(JSONObject object) {
		try {
			String test = object.optString("event");
			// skip logging the chatty scriptCollected event
			if (test == null || !test.equals("scriptCollected"))
				System.out.println("received event: " + object.toString(2));

			fireDebugEvent(object);
		} catch (JSONException e) {
			System.err.println(e.getMessage());
		}
	}
	
	public interface ResponseListener {
		void responseReceived(JSONObject request, JSONObject response);
		void requestFailed(JSONObject request);
	}
	
	/**
	 * Sends a request and optionally adds a ResponseListener
	 * to be notified when the request responds.
	 * 
	 * @param request the explicit debug request to send to the
	 * 			debug engine
	 * @param handler ResponseListener to notify when the
	 * 			request returns or null if uninterested in the
	 * 			result of the request.
	 */
	public void sendRequest(JSONObject request, ResponseListener handler) throws IOException {
		// After termination the request is failed at once instead of queued, and a null handler is
		// allowed.
		if (terminated) {
			if (handler != null) {
				try {
					handler.requestFailed(request);
				} catch (Exception ignore) {}
			}
			return;
		}
		
		try {
			// The request must already carry an integer seq, as AppDebugSession.sendRequest sets.
			// Without it nothing is registered or queued.
			int seqNum = request.getInt("seq");
			// Registered before queuing so a fast response on the reader thread finds its handler.
			addRequestHandler(seqNum, request, handler);
			pushRequest(request);
			// A stop since the check above may have failed the queue already.
			if (terminated) {
				requestFailed(request);
			}
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public interface EventListener {
		void eventReceived(JSONObject event);
	}

	/**
	 * Adds a listener to be notified when an event is fired
	 * from the debugger.
	 * 
	 * @param listener the listener to notify when an event is
	 * 		received.
	 */
	public void addEventListener(EventListener listener) {
		synchronized (eventListeners) {
			if (!eventListeners.contains(listener)) {
				eventListeners.add(listener);
			}
		}
	}
	
	/**
	 * Removes the listener from the list of listeners notified when 
	 * an event is received from the debugger.
	 * 
	 * @param listener the listener to remove
	 */
	public void removeEventListener(EventListener listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}
	
	/**
	 * Notify all event listeners of an event received
	 * from the debugger.
	 */
	protected void fireDebugEvent(final JSONObject event) {
		EventListener[] listeners = null;
		synchronized (eventListeners) {
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners during dispatch.
			listeners = eventListeners.toArray(new EventListener[eventListeners.size()]);
		}
		for (EventListener listener : listeners) {
			try {
				listener.eventReceived(event);
			} catch (Exception ignore) {}
		}
	}
	
	public interface DispatchListener {
		void stopped();
	}
}
