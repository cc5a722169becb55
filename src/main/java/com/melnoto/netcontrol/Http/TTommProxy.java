package com.melnoto.netcontrol.Http;

/**
 * An HTTP proxy: host name and port.
 */
public class TTommProxy
{
  private String FServer;
  private int FPort;

  public TTommProxy(String server, int port)
  {
    this.FServer = server;
    this.FPort = port;
  }

  public String GetServer()
  {
    return this.FServer;
  }

  public int GetPort()
  {
    return this.FPort;
  }
}
