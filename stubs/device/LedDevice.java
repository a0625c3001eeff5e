/*
 * Stand-in for the LED display device (a device that can't be had here): the TCP peer of
 * BmpTcpPlug4.executeBmpTcp. It reads the packets that com.quanovex.Util frames ('Z', kind,
 * 4-byte length, body), answers the header and every 20th data packet with a reply whose
 * printable characters 6 to 12 read DEJffff, starts over on a new header, and prints the file
 * name, the total announced and the payload bytes received for each connection.
 *
 * Usage: LedDevice PORT [--out FILE] [--silent]   (--silent: never answers)
 */
package device;

import com.quanovex.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LedDevice implements Runnable {
  static final byte[] REPLY = "REPLY:DEJffff\r\n".getBytes(StandardCharsets.US_ASCII);

  public final ServerSocket server;
  /** The payload of each connection, once it has closed. */
  public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
  private final boolean silent;
  private final String out;

  public LedDevice(int port, boolean silent, String out) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.silent = silent;
    this.out = out;
  }

  public static void main(String[] args) throws IOException {
    String out = null;
    boolean silent = false;
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("--silent")) {
        silent = true;
      } else if (args[i].equals("--out")) {
        out = args[++i];
      }
    }
    LedDevice device = new LedDevice(Integer.parseInt(args[0]), silent, out);
    System.out.println("listening on " + device.server.getLocalPort() + (silent ? " (silent)" : ""));
    device.run();
  }

  @Override
  public void run() {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        serve(socket);
      } catch (IOException e) {
        if (!server.isClosed()) {
          System.out.println("connection: " + e);
        }
      }
    }
  }

  private void serve(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    OutputStream reply = socket.getOutputStream();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    int dataPackets = 0;
    try {
      while (true) {
        int marker = in.read();
        if (marker < 0) {
          break;
        }
        if (marker != 'Z') {
          throw new IOException("not a packet: " + marker);
        }
        int kind = in.readUnsignedByte();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        if (kind == Util.PACK_HEADER) {
          payload.reset();
          dataPackets = 0;
          int total = ByteBuffer.wrap(body).getInt();
          System.out.println("header: file " + new String(body, 4, body.length - 4, StandardCharsets.UTF_8) + ", total " + total);
        } else {
          payload.write(body);
          dataPackets++;
        }
        if (!silent && (kind == Util.PACK_HEADER || dataPackets % 20 == 0)) {
          reply.write(REPLY);
          reply.flush();
        }
      }
    } catch (EOFException e) {
      System.out.println("connection closed inside a packet");
    }
    System.out.println("received " + payload.size() + " payload bytes in " + dataPackets + " data packets");
    if (out != null) {
      try (FileOutputStream file = new FileOutputStream(out)) {
        payload.writeTo(file);
      }
    }
    received.add(payload.toByteArray());
  }
}
