/*
 * Abstract subtype of AbstractPrinterFactory that adds no members of its own.
 */
package com.melbebex.www.jcprintersdk;

public abstract class AbstractModelFactory extends AbstractPrinterFactory {
}
