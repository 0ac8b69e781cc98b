/*
 * Orders Command objects by ascending command id.
 */
package com.pelbevia.remote.protocol;

import com.pelbevia.remote.protocol.command.Command;

import java.util.Comparator;

public class CommandIdComparator implements Comparator
{

    @Override
    public int compare(Object c1, Object c2)
    {
        // Casts both arguments, so a non-Command argument throws ClassCastException; a negative
        // result orders c1 first.
        return ((Command)c1).getCommandId() - ((Command)c2).getCommandId();
    }
}
