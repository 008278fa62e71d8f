/*
 * Event with no fields, signalling a disconnect by its type alone.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnDisconnect extends OnBaseData {
}
