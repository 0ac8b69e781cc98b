package com.pelbevia.tmqi.util;

/**
 * The generator of connection ids that the remote protocol handler holds.
 */
public class IdGenerator
{
}
