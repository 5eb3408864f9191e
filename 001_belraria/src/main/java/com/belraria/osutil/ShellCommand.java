package com.belraria.osutil;

import com.belraria.osutil.internal.ArgParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for executing a shell command.
 * <p>
 * Encapsulates all the nastiness of instantiating a ProcessBuilder, scraping
 * the output (standard error and standard output combined), and ensuring
 * processes finish correctly.
 * <p>
 * Example usage:
 * <pre>
 * ShellCommand cmd = new ShellCommand("/bin/ls", "-l");
 * cmd.run();
 * int err = 0;
 * try {
 * 	err = cmd.waitForResult();
 * } catch(CommandException e) {
 * 	log.warning("Error while waiting for command to finish: " + e.toString());
 * }
 * log.info("Command had result: " + err);
 * log.info("Command's output was: ");
 * for (String s : cmd.getOutput())
 * 	log.info(s);
 * </pre>
 *
 */
public class ShellCommand {
	private String command;
	private ArrayList<String> args;
	private File workingDir;
	private int timeout;
	private Process process;
	private int result;
	private StreamScraper scraper;
	private ArrayList<CommandOutputScraper> lineScrapers;
	private ArrayList<String> outputLines;
	
	public static class CommandException extends Exception {
		private static final long serialVersionUID = 3701908308472875699L;

		public CommandException(String message) {
			super(message);
		}

		public CommandException(Throwable t) {
			super(t);
		}
	}
	
	/**
	 * Interface for handling the output from a shell command on a line-by-line basis.
	 */
	public interface CommandOutputScraper {
		/**
		 * Parses the next line of output from an executing shell command.
		 * This method is called from the scraper's thread, so take care in
		 * handling mutexes appropriately.
		 * 
		 * @param line
		 */
		public void parseNextLine(String line);
	}

	/**
	 * Simple stream scraper.  This class runs the command output scanning in a
	 * watchdog thread, which terminates when the stream runs dry or if the 
	 * process calling it is destroyed.
	 *
	 */
	private static class StreamScraper {
		private InputStream is;
		private CommandOutputScraper scraper;
		private Thread thread;
		private volatile boolean scraperAlive; // Should be volatile for lock-free read
		private BufferedReader reader;
		
		public static class StreamScraperException extends Exception {
			private static final long serialVersionUID = -7521728996687661080L;

			public StreamScraperException(String message) {
				super(message);
			}

			public StreamScraperException(Throwable t) {
				super(t);
			}
		}
		
		/**
		 * Sync lock. It gets locked by:
		 *   (1) start() -- to prevent overlap between start() and stop().
		 *   (2) stop() -- to lock the buffered reader, it has to lock it to be able to actually close it. It then sets the scraperAlive signal.
		 *   (3) scrape() -- when it visits the lock object to assign (or reset) reader and thread.
		 */
		private Object lock = new Object();
		
		public StreamScraper(InputStream input, CommandOutputScraper scraper) {
			this.is = input;
			this.scraper = scraper;
		}

		/**
		 * Starts scraping, returns immediately and leaves the stream being scraped
		 * in a watchdog thread. 
		 * @throws StreamScraperException
		 */
		public void start() throws StreamScraperException {
			Thread t = null;
			// The flag is set and the thread created under the lock, so start() cannot interleave
			// with stop() or with scrape() resetting its state.
			synchronized(lock)  // hold the lock while we start the thread
			{
				if (scraperAlive) throw new StreamScraperException("thread still running");
				if (thread != null) {
					if (thread.isAlive())
						throw new StreamScraperException("thread still running");
					thread = null;
				}
				
				// The flag is set before the thread runs, so a waitFor() right after start() waits
				// rather than returning at once.
				scraperAlive = true;
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						scrape(is);
					}
				});
				thread.setName("output scraper");
				thread.setDaemon(true);
				t = thread;
			} // end synchronized
			// The thread is started after the lock is released. The new thread's first step in
			// scrape() takes the same lock.
			t.start();
		}
		
		public void stop() {
			synchronized(lock)
			{
				// Clearing the flag stops lines being handed to the callback. Closing the reader
				// ends the read loop, and the resulting IOException is swallowed in scrape().
				scraperAlive = false;
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) { }
				}
			} // end synchronized
		}

		/**
		 * Polls every 100 ms and ignores interrupts. It returns only once scrape()'s finally block
		 * clears the flag, after the last line was delivered.
		 */
		public void waitFor() {
			while (scraperAlive) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}

		protected void scrape(InputStream input) {
			try {
				String line = null;
				synchronized (lock) {
					reader = new BufferedReader(new InputStreamReader(input));
				}
				// The read happens outside the lock. Each line is checked against scraperAlive
				// first, so nothing reaches the callback after stop().
				while ((line = reader.readLine()) != null) {
					// During the scrape, need to lock only scraperAlive for access (volatile)...
					synchronized (lock) {
						if (!scraperAlive)
							break;
					}
					
					// ... but we don't need to lock while we scrape per-se (thus we may call slow callbacks here)
					scraper.parseNextLine(line);
				}
			} catch (IOException e) {
			} finally {
				// After the scrape, need to release the resource flags (by locking again)...
				synchronized (lock) {
					// Resets reader, thread and flag so start() may be called again. Clearing the
					// flag also releases waitFor().
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
						}
						reader = null;
					}
					thread = null;
					scraperAlive = false;
				}
			}
		}
	}
	
	private static class Watchdog {
		private Process process;
		private Thread thread;
		private int timeoutSecs;
		private long expirationTime;
		private volatile boolean running; // Should be volatile for lock-free read
		
		public static class WatchdogException extends Exception {
			private static final long serialVersionUID = -3810462887211861397L;

			public WatchdogException(String message) {
				super(message);
			}

			public WatchdogException(Throwable t) {
				super(t);
			}
		}
		
		/**
		 * Sync lock. It gets locked by:
		 *   (1) start() -- to prevent overlap between start() and stop().
		 *   (2) stop() -- to set the expiration time
		 *   (3) isExpired() -- to get the expiration time
		 *   (4) hasExited() -- to check the process' status
		 *   (5) terminateProcess() -- to terminate the process
		 *   (6) watch() -- to reset the running flag
		 */
		private Object lock = new Object();
		
		public Watchdog(Process process, int timeoutSecs) {
			this.process = process;
			this.timeoutSecs = timeoutSecs;
		}

		/**
		 * Starts monitoring the wrapped process, returns immediately and leaves
		 * the wait in a watchdog thread.
		 * @throws WatchdogException
		 */
		public void start() throws WatchdogException {
			synchronized(lock) {
				if (thread != null) {
					if (thread.isAlive())
						throw new WatchdogException("thread still running");
					thread = null;
				}
				
				// Computed in int milliseconds, e.g. 30 seconds gives now + 30000. Values above
				// 2147483 seconds overflow.
				expirationTime = System.currentTimeMillis() + timeoutSecs * 1000;
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						watch(process);
					}
				});
				thread.setName("watchdog");
				thread.setDaemon(true);
				thread.start();
			}
		}
		
		public void stop() {
			synchronized (lock)
			{
				// Expiring the deadline now makes the next poll destroy the process if it is still
				// running.
				expirationTime = System.currentTimeMillis();
			}
		}
		
		protected void watch(Process process) {
			running = true;
			try {
				// Polls once a second, so a timeout or stop() takes effect up to about a second
				// late.
				while (running) {
					if (hasExited())
						break;

					if (isExpired()) {
						terminateProcess();
						// The exception only leaves the loop. It is caught below and discarded.
						throw new WatchdogException("process " + process + " terminated due to timeout after " + timeoutSecs + " seconds");
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			} catch (WatchdogException e) {
			} finally {
				synchronized (lock)
				{
					running = false;
				}
			}
		}

		private boolean isExpired() {
			boolean ret = false;
			synchronized(lock)		// lock is required in order to read expirationTime
			{
				ret = System.currentTimeMillis() >= expirationTime;
			}
			return ret;
		}

		private boolean hasExited() {
			synchronized (lock)		// lock is required in order to read process
			{
				if (process == null)
					return true;

				try {
					// exitValue() throws IllegalThreadStateException while the process runs, which
					// serves as a non-blocking liveness check.
					process.exitValue();
					return true;
				} catch (IllegalThreadStateException e) {
					return false;
				}
			}
		}
		
		private void terminateProcess() {
			synchronized(lock)		// lock is required in order to read process
			{
				if (process != null) {
					process.destroy();
					// Cleared so that hasExited() then reports true and destroy() is never
					// repeated.
					process = null;
				}
			}
		}
	}
	
	private final Logger logger = Logger.getLogger("com.belraria.webos.osutil");

	/**
	 * Copies only the command and its arguments. Working directory, timeout, line scrapers and
	 * output start fresh.
	 */
	public ShellCommand(ShellCommand command) {
		init();
		this.command = command.command;
		args = new ArrayList<String>(command.args);
	}

	public ShellCommand(File executable, String ... args) {
		init();
		setCommand(executable, args);
	}
	
	public ShellCommand(File executable, Collection<String> args) {
		init();
		setCommand(executable, args);
	}
	
	public ShellCommand(boolean splitArgsOnWhitespace, String arg) {
		init();
		
		if (splitArgsOnWhitespace) {
			String[] args = ArgParser.parseArgs(arg);
			setCommand(args);
		} else {
			// Without splitting, the whole string is the command, with no arguments.
			setCommand(arg);
		}
	}
	
	public ShellCommand(String ... commandArgs) {
		init();
		setCommand(commandArgs);
	}
	
	public ShellCommand(Collection<String> commandArgs) {
		init();
		setCommand(commandArgs);
	}

	private void init() {
		lineScrapers = new ArrayList<CommandOutputScraper>();
		outputLines = new ArrayList<String>();
	}
	
	public void setCommand(String ... commandArgs) {
		// An empty array leaves the command null, so run() will throw.
		if (commandArgs.length == 0) {
			command = null;
			args = new ArrayList<String>();
		} else {
			// The first element is the command and the rest are arguments, e.g. {"/bin/ls", "-l"}
			// gives command "/bin/ls" and args ["-l"].
			command = commandArgs[0];
			args = new ArrayList<String>(commandArgs.length - 1);
			for (int i = 1; i < commandArgs.length; ++i)
				args.add(commandArgs[i]);
		}
	}
	
	public void setCommand(Collection<String> commandArgs) {
		if (commandArgs.size() == 0) {
			command = null;
			args = new ArrayList<String>();
		} else {
			Iterator<String> it = commandArgs.iterator();
			command = it.next();
			args = new ArrayList<String>(commandArgs.size() - 1);
			while (it.hasNext()) {
				args.add(it.next());
			}
		}
	}
	
	public void setCommand(File executable, String ... args) {
		// Stored as an absolute path, so resolving the executable does not depend on the working
		// directory.
		this.command = executable.getAbsolutePath();
		this.args = new ArrayList<String>(args.length);
		for (String a : args)
			this.args.add(a);
	}

	public void setCommand(File executable, Collection<String> args) {
		this.command = executable.getAbsolutePath();
		this.args = new ArrayList<String>(args);
	}

	public void setArguments(String ... args) {
		this.args = new ArrayList<String>(args.length);
		for (String a : args)
			this.args.add(a);
	}
	
	public void setWorkingDir(File dir) {
		workingDir = dir;
	}
	
	public String getCommand() {
		return command;
	}
	
	public String[] getArguments() {
		// Returns a new array, so changing it does not affect the stored arguments.
		return args.toArray(new String[args.size()]);
	}
	
	public String getCommandLine() {
		StringBuilder builder = new StringBuilder();
		builder.append(command != null ? command : "");
		for (String a : args)
			builder.append(' ').append(a);
		return builder.toString();
	}

	/**
	 * Add line-by-line scraper for executing command's output. If scraper has been already been added,
	 * then this method has no effect.  This should be called before executing the shell command
	 * to ensure that all of the stdout/stderr from the command is received by the scraper.
	 * This method may be called multiple times with different line scrapers.
	 * @param scraper
	 */
	public void addLineScraper(CommandOutputScraper scraper) {
		// Duplicates are detected with equals(), so each scraper is called at most once per line.
		if (!lineScrapers.contains(scraper)) {
			lineScrapers.add(scraper);
		}
	}
	
	/**
	 * Remove specified line-by-line scraper from the chain.
	 * @param scraper
	 */
	public void removeLineScraper(CommandOutputScraper scraper) {
		lineScrapers.remove(scraper);
	}

	public void run() throws CommandException {
		if (command == null)
			throw new CommandException("command not set");
		// A previous process must have exited before a new run. A finished one is discarded even
		// if waitForResult() was never called.
		if (process != null) {
			try {
				process.exitValue();
			} catch (IllegalThreadStateException e) {
				throw new CommandException("Process still running");
			}
			process = null;
		}

		// Clear before every run:
		outputLines.clear();
		
		String[] cmd_args = new String[args.size() + 1];
		cmd_args[0] = command;
		int i = 1;
		for (String a : args)
			cmd_args[i++] = a;
		
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd_args);
			// stderr is merged into stdout so that one scraper thread reads both, in their
			// interleaved order.
			builder.redirectErrorStream(true);
			if (workingDir != null)
				builder.directory(workingDir);

			if (logger != null && logger.isLoggable(Level.FINEST)) {
				StringBuilder buf = new StringBuilder();
				final List<String> builderArgs = builder.command();
				
				for (int argIndex = 0; argIndex < builderArgs.size(); argIndex++) {
					final String builderArg = builderArgs.get(argIndex);
					if (argIndex > 0)
						buf.append(' ');
					buf.append(builderArg);
				}
				logger.finest(buf.toString());
			}

			process = builder.start();
			
			scraper = new StreamScraper(process.getInputStream(), new CommandOutputScraper() {
				@Override
				public void parseNextLine(String line) {
					
					// Runs on the scraper thread. The list is complete only after waitForResult()
					// has returned.
					outputLines.add(line);
					
					// Iterated on the scraper thread, so scrapers should be added or removed only
					// while no command is running.
					for (CommandOutputScraper s : lineScrapers) {
						s.parseNextLine(line);
					}
				}
			});
			try {
				scraper.start();
			} catch (StreamScraper.StreamScraperException e) {
				throw new CommandException(e);
			}
			
			// A timeout of zero or less runs without a watchdog.
			if (timeout > 0) {
				Watchdog wd = new Watchdog(process, timeout);
				try {
					wd.start();
				} catch (Watchdog.WatchdogException e) {
					throw new CommandException(e);
				}
			}
		} catch (IOException e) {
			throw new CommandException(e);
		}
	}
	
	public int waitForResult() throws CommandException {
		if (process != null) {
			try {
				// Waits for the process to exit, then for the scraper to deliver the remaining
				// buffered output.
				result = process.waitFor();
				scraper.waitFor();
				scraper = null;
				process = null;
			} catch (InterruptedException e) {
				throw new CommandException(e);
			}
			return result;
		}
		
		// Also thrown on a second call, since a completed wait clears process.
		throw new CommandException("Process not running");
	}

	public String[] getOutput() {
		// Yields an empty array, never null, when there is no output.
		if (outputLines == null || outputLines.size() == 0)
			return new String[0];
		
		return outputLines.toArray(new String[outputLines.size()]);
	}
	
	@Override
	public String toString() {
		return "command: " + getCommandLine();
	}
}
