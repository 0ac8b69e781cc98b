/*
 * Orders commands by command id; a negative result means c1's id is smaller.
 */
package com.pelbevia.jndi.protocol;

import com.pelbevia.jndi.protocol.command.Command;

import java.util.Comparator;

public class CommandIdComparator implements Comparator
{
	public int compare(Object c1, Object c2)
	{
		return (int)(((Command)c1).getCommandId() - ((Command)c2).getCommandId());
	}
}
