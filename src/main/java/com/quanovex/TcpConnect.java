/*
 * Opens a TCP connection on a background thread started by the constructor and reports the outcome
 * through the connectState callback, which runs on that thread. The input and output streams stay
 * null until the callback reports success, so callers must wait for state(true, "") before using
 * the getters. disconnect closes the socket and its streams and clears the fields.
 */
package com.quanovex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpConnect {
  private Socket socket;
  private InputStream in;
  private OutputStream out;

  public TcpConnect(String ip, int port, connectState mConnectState) {

    new Thread(new Runnable() {
      @Override
      public void run() {
        socket=new Socket();
        try {
          //连接
          socket.connect(new InetSocketAddress(ip, port), 5000);

          out = socket.getOutputStream();

          in = socket.getInputStream();

          // Success is reported only after both streams are assigned, so the getters return
          // non-null from this point.
          mConnectState.state(true,"");

        } catch (UnknownHostException e) {
          mConnectState.state(false,e.getMessage());
        } catch (IOException e) {
          e.printStackTrace();
          mConnectState.state(false,e.getMessage());
        }
      }
    }).start();
  }

  public void disconnect(){
    if (socket!=null){
      try {
        // Closing the socket also closes its streams, so the later closes act on streams that are
        // already closed.
        socket.close();
        if (in!=null){
          in.close();
        }
        if (out!=null){
          out.close();
        }

        // Clearing the fields makes a repeated disconnect do nothing. They stay set if a close
        // throws.
        socket=null;
        in=null;
        out=null;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }



  /**
   * Returns null before a successful connect or after disconnect.
   */
  public InputStream getInputStream() {
    return in;
  }

  public OutputStream getOutputStream() {
    return out;
  }



  /**
   * Called exactly once per constructor call with the connection outcome. The error text is empty
   * on success and the exception message on failure.
   */
  public interface connectState {
    void state(boolean success,String error);
  }
}
