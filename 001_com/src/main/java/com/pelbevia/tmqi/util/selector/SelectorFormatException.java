package com.pelbevia.tmqi.util.selector;

/**
 * A message selector that does not follow the JMS 1.1 selector syntax.
 */
public class SelectorFormatException extends Exception
{
    public SelectorFormatException(String message)
    {
        super(message);
    }
}
