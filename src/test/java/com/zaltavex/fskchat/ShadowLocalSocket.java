/*
 * STAND-IN: a Robolectric shadow of android.net.LocalSocket, which has no Unix sockets under Robolectric.
 * Datagram sockets by name within one process: bind takes a name, connect finds a bound one, each write is
 * one datagram to it, available() is the size of the next datagram, read takes one; close unbinds.
 */
package com.zaltavex.fskchat;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(LocalSocket.class)
public class ShadowLocalSocket
{
  /**
   * Maps each bound name to its socket for the whole process. Access is guarded by locking on the
   * map itself, because writers on other threads look up peers here.
   */
  private static final Map<String, ShadowLocalSocket> bound = new HashMap<>();

  /**
   * Peers' writes add to this queue from any thread, while the owner's reads poll it.
   */
  private final ConcurrentLinkedQueue<byte[]> datagrams = new ConcurrentLinkedQueue<>();
  private String boundName = null;
  /**
   * Only the name is kept at connect, and the peer is looked up again on each write. A peer that
   * closes after connect makes later writes fail with "Connection refused".
   */
  private String peerName = null;

  @Implementation
  protected void bind(LocalSocketAddress address) throws IOException
  {
    synchronized (bound)
    {
      // A second bind of a name that is still bound fails, as a real address in use would.
      if (bound.containsKey(address.getName()))
        throw new IOException("Address already in use: " + address.getName());
      bound.put(address.getName(), this);
    }
    boundName = address.getName();
  }

  @Implementation
  protected void connect(LocalSocketAddress address) throws IOException
  {
    synchronized (bound)
    {
      if (!bound.containsKey(address.getName()))
        throw new IOException("Connection refused: " + address.getName());
    }
    // Connect only checks that the name is bound at this moment.
    peerName = address.getName();
  }

  @Implementation
  protected OutputStream getOutputStream()
  {
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException
      {
        // A single byte goes out as a one-byte datagram.
        write(new byte[]{(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
        ShadowLocalSocket peer;
        synchronized (bound)
        {
          peer = bound.get(peerName);
        }
        if (peer == null)
          throw new IOException("Connection refused: " + peerName);
        // The slice is copied, so later changes to the caller's buffer do not alter the queued
        // datagram.
        byte[] datagram = new byte[len];
        System.arraycopy(b, off, datagram, 0, len);
        peer.datagrams.add(datagram);
      }
    };
  }

  @Implementation
  protected InputStream getInputStream()
  {
    return new InputStream() {
      @Override
      public int available()
      {
        byte[] next = datagrams.peek();
        return next == null ? 0 : next.length;
      }

      @Override
      public int read() throws IOException
      {
        byte[] one = new byte[1];
        // This takes the first byte of the next datagram and drops the rest. It returns -1 when
        // the queue is empty, meaning "nothing waiting", not end of stream.
        return read(one, 0, 1) == 1 ? (one[0] & 0xff) : -1;
      }

      @Override
      public int read(byte[] b, int off, int len)
      {
        // A zero length returns at once without taking a datagram off the queue.
        if (len == 0)
          return 0;
        byte[] datagram = datagrams.poll();
        // An empty queue gives 0 rather than blocking or -1, so loops that read while the result
        // is above 0 stop once the queue drains.
        if (datagram == null)
          return 0;
        // A datagram longer than len is cut short and its tail is lost: a 152-byte datagram read
        // into 100 bytes gives 100 and drops 52.
        int n = Math.min(len, datagram.length);
        System.arraycopy(datagram, 0, b, off, n);
        return n;
      }
    };
  }

  @Implementation
  protected void close()
  {
    synchronized (bound)
    {
      // The name is removed only while it still maps to this socket. If reset() has cleared the
      // map and another socket has bound the name since, that socket stays registered.
      if (boundName != null && bound.get(boundName) == this)
        bound.remove(boundName);
    }
    boundName = null;
  }

  /**
   * Robolectric calls this between tests, so bound names do not carry over into the next test.
   */
  @Resetter
  public static void reset()
  {
    synchronized (bound)
    {
      bound.clear();
    }
  }
}
