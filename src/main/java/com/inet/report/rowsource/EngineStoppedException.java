package com.inet.report.rowsource;

/**
 * An exception indicating, that the Engine thread was stopped. This exception is used internally to
 * safely terminate sub levels also.
 *
 */
public class EngineStoppedException extends RuntimeException
{

}
