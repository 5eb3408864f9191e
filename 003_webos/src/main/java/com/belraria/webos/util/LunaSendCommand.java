/*
 * Runs luna-send on a novacom device to call a service method, and feeds its output to a response
 * handler. run builds the argument list, starts the program and reads output lines until an empty
 * line arrives or the monitor thread ends the call. Response lines are parsed as JSON for gotJSON,
 * and other lines go to gotText. The handler ends the call by returning a non-continue status, and
 * the monitor polls it, aborting it on timeout. A nonzero exit code becomes an error status.
 */
package com.belraria.webos.util;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class LunaSendCommand {
	private INovacomDevice device;
	private String[] lunaSendOpts;
	private String lunaService;
	private String method;
	private JSONObject params;

	/**
	 * Status starts at STATUS_CONTINUE, and the handler counts as finished once a different status
	 * is set or abort is called. By default JSON responses keep the call going. Plain text or
	 * unparsable JSON ends the call as an error, keeping that text or the exception message.
	 */
	public static class LunaSendResponseHandler {
		private String message;
		private int result = STATUS_CONTINUE;
		private boolean aborted = false;

		public static final int STATUS_CONTINUE = 0;
		public static final int STATUS_ERROR = 1;
		public static final int STATUS_SUCCESS = 2;

		public int gotJSON(JSONObject response) throws JSONException {
			return STATUS_CONTINUE;
		}

		public int gotJSONException(String text, JSONException e) {
			setMessage(e.getMessage());
			return STATUS_ERROR;
		}

		public int gotText(String text) {
			setMessage(text);
			return STATUS_ERROR;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setStatus(int status) {
			result = status;
		}

		/**
		 * An abort with no status set reads as STATUS_ERROR. A status set before the abort is
		 * kept.
		 */
		public int getStatus() {
			if (aborted && (result == STATUS_CONTINUE))
				return STATUS_ERROR;
			else
				return result;
		}

		public void abort() {
			aborted = true;
		}

		public boolean isFinished() {
			return aborted || result != STATUS_CONTINUE;
		}
	}

	public static class LunaSendException extends Exception {
		private static final long serialVersionUID = 2143029381631755158L;

		public LunaSendException(String message) {
			super(message);
		}

		public LunaSendException(Throwable t) {
			super(t);
		}
	}

	public LunaSendCommand(INovacomDevice device, String[] lunaSendOpts,
						   String lunaService, String method, JSONObject params) {
		this.device = device;
		// The options array is copied, so later changes to the caller's array do not alter the
		// command.
		this.lunaSendOpts = new String[lunaSendOpts.length];
		System.arraycopy(lunaSendOpts, 0, this.lunaSendOpts, 0,
				lunaSendOpts.length);
		this.lunaService = lunaService;
		this.method = method;
		this.params = params;
	}

	public int run(final LunaSendResponseHandler handler, final int timeoutSecs)
			throws LunaSendException {
		final String command = "/usr/bin/luna-send";
		ArrayList<String> commandArgs = new ArrayList<String>();

		for (String opt : lunaSendOpts) {
			commandArgs.add(opt);
		}

		commandArgs.add("luna://" + lunaService + "/" + method);

		if (params != null) {
			String par = params.toString();
			commandArgs.add(par);
		}

		final String[] args = commandArgs.toArray(new String[commandArgs.size()]);

		if (Logging.getLogger().isLoggable(Level.FINEST)) {
			StringBuilder buf = new StringBuilder();
			buf.append(command);

			for (String a : args) {
				buf.append(' ');
				buf.append(a);
			}

			Logging.getLogger().finest(buf.toString());
		}

		INovacomStream stream = null;
		// The one-element array is shared with the monitor thread. Whichever side sets it to null
		// first ends the wait; the stream is closed in finally either way.
		final INovacomStream[] watchStream = { null };
		// Multiplying by 1000L keeps the millisecond arithmetic in long, so large timeouts do not
		// overflow int.
		final long deadline = System.currentTimeMillis() + timeoutSecs * 1000L;

		try {
			stream = device.runProgram(command, args);
			watchStream[0] = stream;

			// Polls every 500 ms and aborts the handler once timeoutSecs have passed. Once the
			// handler is finished while the stream is still held, the monitor clears the reference
			// and sends signal 2 to the remote program, which ends the read loop. The thread also
			// exits as soon as run() clears the reference.
			Runnable streamMonitor = new Runnable() {
				@Override
				public void run() {
					while (!handler.isFinished() && watchStream[0] != null) {
						if (System.currentTimeMillis() >= deadline) {
							handler.abort();
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// ignore
						}
					}
					if (watchStream[0] != null) {
						INovacomStream strm = watchStream[0];
						watchStream[0] = null;
						try {
							strm.sendSignal(2);
						} catch (IOException e) {
							// ignore
						}
					}
				}
			};

			new Thread(streamMonitor).start();

			String line;
			String responsePrefix = "** Message: serviceResponse Handling: 2, {";
			// The offset is one less than the prefix length, so the substring starts at the
			// prefix's trailing '{' and keeps the JSON object whole.
			int responseOffset = responsePrefix.length() - 1;

			while (watchStream[0] != null
					&& (line = stream.readLine()).length() > 0) {
				line = line.trim();

				Logging.getLogger().finest(line);

				if (line.startsWith(responsePrefix)) {
					String response = line.substring(responseOffset);

					try {
						JSONObject data = new JSONObject(response);
						int status = handler.gotJSON(data);

						if (status != LunaSendResponseHandler.STATUS_CONTINUE) {
							handler.setStatus(status);
						}
					} catch (JSONException e) {
						Logging.getLogger().log(Level.WARNING,
								"invalid json response", e);
						int status = handler.gotJSONException(response, e);
						if (status != LunaSendResponseHandler.STATUS_CONTINUE) {
							handler.setStatus(status);
						}
					}
				} else {
					int status = handler.gotText(line);
					if (status != LunaSendResponseHandler.STATUS_CONTINUE) {
						handler.setStatus(status);
					}
				}
			}

			// A null reference here means the monitor already signalled the program, so the stream
			// is only closed in finally. Otherwise input and output are closed, and the exit code
			// is awaited only if no handler status has decided the result.
			if (watchStream[0] != null) {
				try {
					stream.flush();
				} catch (IOException e) {
					// ignore
				}
				try {
					stream.closeInput();
				} catch (IOException e) {
					// ignore
				}
				try {
					stream.closeOutput();
				} catch (IOException e) {
					// ignore
				}

				if (!handler.isFinished()) {
					int result = stream.waitForReturnCode();

					if (result != 0) {
						handler.setStatus(LunaSendResponseHandler.STATUS_ERROR);
						handler.setMessage("return code " + result);
					}
				}
			}
		} catch (IOException e) {
			if (!handler.isFinished()) {
				throw new LunaSendException(e);
			}
		} catch (NovacomException e) {
			throw new LunaSendException(e);
		} finally {
			// Clearing the reference first lets the monitor thread leave its loop without
			// signalling.
			watchStream[0] = null;

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return handler.getStatus();
	}
}
