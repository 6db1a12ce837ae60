/*
 * Checks that the configured vCenter port accepts connections. It also converts dotted IPv4 text
 * to a number and back, so that address ranges can be compared.
 */
package com.vmware.openstack.utils;

import com.vmware.aurora.global.Configuration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class IpAddressUtil {

   /** True when a TCP connection to vim.host:vim.port opens within three seconds. */
   public static boolean checkVCConnection() {
      try (Socket socket = new Socket()) {
         socket.connect(new InetSocketAddress(Configuration.getString("vim.host"),
               Configuration.getInt("vim.port", 443)), 3000);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** The IPv4 address as a number, or -1 when it is not one. */
   public static long ipToLong(String ip) {
      if (ip == null || !ip.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
         return -1;
      }
      long value = 0;
      for (String part : ip.split("\\.")) {
         int octet = Integer.parseInt(part);
         if (octet > 255) {
            return -1;
         }
         value = value * 256 + octet;
      }
      return value;
   }

   public static String longToIp(long value) {
      // The reverse of ipToLong for values from 0 to 4294967295; for example, 167772161 gives
      // 10.0.0.1.
      return (value >> 24) + "." + (value >> 16 & 255) + "." + (value >> 8 & 255) + "." + (value & 255);
   }
}
