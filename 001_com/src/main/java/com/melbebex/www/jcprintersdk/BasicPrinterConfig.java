/*
 * An empty subclass that takes every member from ProtocolPrinterCommands unchanged.
 */
package com.melbebex.www.jcprintersdk;

public class BasicPrinterConfig extends ProtocolPrinterCommands {
}
