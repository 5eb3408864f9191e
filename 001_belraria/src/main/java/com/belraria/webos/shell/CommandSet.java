package com.belraria.webos.shell;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A CommandSet defines the available commands supported by a shell. For each
 * command, there is an associated id, name, and command class.
 */
public class CommandSet {
	/**
	 * mapping of command names to command ids
	 */
	protected Map<String, String> nameMap = new HashMap<String, String>();
	
	/**
	 * mapping of command ids to command classes
	 */
	protected Map<String, Class<? extends AbstractCommand>> commandMap = new HashMap<String, Class<? extends AbstractCommand>>();
	
	/**
	 * create a command set
	 */
	public CommandSet() {
		// Replaces the empty map the field initializer already created.
		nameMap = new HashMap<String, String>();
	}
	
	/**
	 * add a command to this command set
	 * @param commandId the command id
	 * @param name the command name
	 * @param clazz the command class
	 */
	public void addCommand(String commandId, String name, Class<? extends AbstractCommand> clazz) {
		// Re-adding an id or a name overwrites its earlier mapping. One id can end up reachable
		// through several names.
		commandMap.put(commandId, clazz);
		nameMap.put(name, commandId);
	}
	
	/**
	 * return the list of command ids in this command set
	 * @return the list of command ids in this command set
	 */
	public String[] getIds() {
		// The order follows HashMap iteration and is unspecified.
		Set<String> command = commandMap.keySet();
		return command.toArray(new String[command.size()]);
	}
	
	/**
	 * return the list of command names in this command set
	 * @return the list of command names in this command set
	 */
	public String[] getNames() {
		// The order is unspecified. CommandShell sorts these names before listing them.
		Set<String> command = nameMap.keySet();
		return command.toArray(new String[command.size()]);
	}
	
	/**
	 * return the command id associated with the specified command name
	 * @param name the command name
	 * @return the command id associated with the specified command name
	 */
	public String getId(String name) {
		return nameMap.get(name);
	}
	
	/**
	 * return the command name associated with the specified command id
	 * @param commandId the command id
	 * @return the command name associated with the specified command id
	 */
	public String getName(String commandId) {
		// Linear scan over the values. When several names share an id, whichever the map yields
		// first is returned. Null when none match.
		Set<Map.Entry<String, String>> entries = nameMap.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			if (entry.getValue().equals(commandId)) {
				return entry.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * return the command class associated with the specified command id
	 * @param commandId the command id
	 * @return the command class associated with the specified command id
	 */
	public Class<? extends AbstractCommand> getClass(String commandId) {
		// Null for an unknown id.
		return commandMap.get(commandId);
	}
}
