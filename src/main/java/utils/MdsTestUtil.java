package utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * Picks the metadata service's listener ports for the config builders.
 */
public class MdsTestUtil {

  /** Where the metadata listener binds. */
  public static final String DEFAULT_HTTP_HOST = "http://0.0.0.0";
  /** Where clients reach the metadata listener. */
  public static final String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";

  /**
   * Ports handed out in this run. Nothing removes them, so a port stays taken even after its
   * listener closes.
   */
  private static final Set<Integer> acquiredPorts = new HashSet<>();

  /**
   * Returns the preferred port when it can be bound and has not been handed out in this run,
   * else the next port up that can, so two configs built in one run get different ports.
   */
  public static synchronized String acquirePort(int preferredPort) {
    int port = preferredPort;
    // A port is free only if this run has not handed it out and a socket can bind it now.
    while (acquiredPorts.contains(port) || !canBind(port)) {
      port++;
    }
    acquiredPorts.add(port);
    return String.valueOf(port);
  }

  private static boolean canBind(int port) {
    // This binds the wildcard address, as DEFAULT_HTTP_HOST does. Closing the socket straight away
    // leaves the port free.
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
