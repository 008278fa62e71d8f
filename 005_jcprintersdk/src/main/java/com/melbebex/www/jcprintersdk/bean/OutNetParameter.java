/*
 * Plain holder for network server settings: domain, credentials, client id, two topic names,
 * server type and port; all start unset.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OutNetParameter {
    public String domain;
    public String userName;
    public String password;
    public String clientId;
    public String pushTheme;
    public String subscribeTheme;
    public int serverType;
    public int port;
}
