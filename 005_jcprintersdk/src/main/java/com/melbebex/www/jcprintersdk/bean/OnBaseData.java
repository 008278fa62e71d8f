/*
 * Empty base type that the On* event classes extend to share one type.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnBaseData {
}
