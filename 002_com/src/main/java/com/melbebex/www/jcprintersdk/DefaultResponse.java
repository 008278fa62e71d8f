/*
 * Adds no members; every behaviour comes from RfidPrinterInfoGetter.
 */
package com.melbebex.www.jcprintersdk;

public class DefaultResponse extends RfidPrinterInfoGetter
{
}
