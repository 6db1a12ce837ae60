// Stand-in for the platform's settings service: reads classpath oms.properties; system properties win.
package com.vmware.aurora.global;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Configuration {
   private static final Properties settings = load();

   private static Properties load() {
      Properties props = new Properties();
      try (InputStream in = Configuration.class.getResourceAsStream("/oms.properties")) {
         props.load(in);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return props;
   }

   public static String getString(String key) {
      return System.getProperty(key, settings.getProperty(key));
   }

   public static String getString(String key, String defaultValue) {
      return System.getProperty(key, settings.getProperty(key, defaultValue));
   }

   public static int getInt(String key, int defaultValue) {
      String value = getString(key);
      return value == null ? defaultValue : Integer.parseInt(value.trim());
   }

   public static boolean getBoolean(String key, boolean defaultValue) {
      String value = getString(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
   }

   /** Reads the settings file again, so that a value changed on disk is seen at once. */
   public static String readString(String key) {
      return System.getProperty(key, load().getProperty(key));
   }
}
