/*
 * Declares an empty class with no fields or methods.
 */
package com.melbebex.www.jcapi.data;

public class DataSend {
}
