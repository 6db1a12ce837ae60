/*
 * Small shared helpers for URL decoding, blank checks and cluster-name checks. JSON conversion
 * goes through one Jackson mapper, and the log form masks password fields before pretty printing.
 */
package com.vmware.openstack.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.vmware.openstack.exception.BddException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;

public class CommonUtil {
   /**
    * One mapper shared by every method; it is never configured here, so Jackson's default settings
    * apply.
    */
   private static final ObjectMapper mapper = new ObjectMapper();

   public static String decode(String value) {
      // Decodes %XX escapes as UTF-8 and turns '+' into a space; for example, a%20b+c gives "a b
      // c".
      return URLDecoder.decode(value, StandardCharsets.UTF_8);
   }

   public static boolean isBlank(String value) {
      return StringUtils.isBlank(value);
   }

   public static boolean validateClusterName(String name) {
      // Allows letters, digits, underscore, dot and hyphen, at least one of them; prod-1.a passes,
      // while "my cluster" fails on the space and null fails outright.
      return name != null && name.matches("[A-Za-z0-9_.-]+");
   }

   /** Pretty JSON for the log, with the value of each field whose name holds "password" masked. */
   public static String dumpJsonStringForObject(Object object) {
      try {
         JsonNode tree = mapper.valueToTree(object);
         // The masking works on a tree copy, so the object passed in is left as it was.
         maskPasswords(tree);
         return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
      } catch (JsonProcessingException e) {
         throw BddException.INTERNAL(e, "Cannot write JSON");
      }
   }

   private static void maskPasswords(JsonNode node) {
      node.fields().forEachRemaining(field -> {
         // A case-sensitive substring test: password and db_password are masked, but Password is
         // not.
         if (field.getKey().contains("password")) {
            field.setValue(TextNode.valueOf("******"));
         }
      });
      // For an object, forEach visits the field values, and for an array it visits the elements,
      // so passwords are masked at any depth. Leaves have no children, which ends the recursion.
      node.forEach(CommonUtil::maskPasswords);
   }

   public static String getJsonStringByObject(Object object) {
      try {
         return mapper.writeValueAsString(object);
      } catch (JsonProcessingException e) {
         throw BddException.INTERNAL(e, "Cannot write JSON");
      }
   }

   public static Object getObjectByJsonString(String json, Class<?> type) {
      try {
         // Returns Object, so callers cast to type themselves.
         return mapper.readValue(json, type);
      } catch (JsonProcessingException e) {
         throw BddException.INTERNAL(e, "Cannot read JSON as " + type.getSimpleName());
      }
   }
}
