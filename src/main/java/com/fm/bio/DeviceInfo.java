/*
 * Decodes one fixed-layout byte block into static fields shared by the whole process.
 * parseDeviceInfo must run first, or the getters return zeros, and each call overwrites earlier
 * values.
 */
package com.fm.bio;

public final class DeviceInfo {
   /**
    * Read by FingerprintDevice.readBuffer as its read length; it is public and non-final, so any
    * caller can change it.
    */
   public static int bufferSize = 128;

   private static short library_size;
   private static short vendor_code;
   private static short product_code;
   private static byte[] device_serial = new byte[4];
   private static byte[] firmware_version = new byte[8];
   private static byte[] manufacturer = new byte[8];
   private static byte[] model = new byte[8];
   private static byte[] chip_id = new byte[8];
   private static byte[] sensor_name = new byte[8];
   private static byte[] build_date = new byte[4];
   private static byte[] hardware_version = new byte[4];
   private static byte[] extra_info = new byte[36];

   /**
    * Needs at least 116 bytes because bytes 112-115 are read, and a shorter array throws. Bytes
    * 0-3, 6-7, 12-19, 68-73 and 110-111 are skipped. Always returns true.
    */
   public static Boolean parseDeviceInfo(byte[] data) {

      // Big-endian from bytes 4-5; the short cast turns 0x80 0x00 into -32768.
      library_size = (short) (((data[4] & 0xFF) << 8) + (data[5] & 0xFF));

      System.arraycopy(data, 8, device_serial, 0, device_serial.length);

      System.arraycopy(data, 20, firmware_version, 0, firmware_version.length);

      System.arraycopy(data, 28, manufacturer, 0, manufacturer.length);

      System.arraycopy(data, 36, model, 0, model.length);

      System.arraycopy(data, 44, chip_id, 0, chip_id.length);

      System.arraycopy(data, 52, sensor_name, 0, sensor_name.length);

      System.arraycopy(data, 60, build_date, 0, build_date.length);

      System.arraycopy(data, 64, hardware_version, 0, hardware_version.length);

      System.arraycopy(data, 74, extra_info, 0, extra_info.length);

      vendor_code = (short) (((data[112] & 0xFF) << 8) + (data[113] & 0xFF));

      product_code = (short) (((data[114] & 0xFF) << 8) + (data[115] & 0xFF));

      return true;
   }

   public static short getLibrarySize() {
      return library_size;
   }

   public static String getDeviceCode() {
      // The three 8-byte fields fill 24 of the 27 bytes, so the string ends in three zero chars;
      // decoding uses the platform default charset.
      byte[] code = new byte[27];

      System.arraycopy(manufacturer, 0, code, 0, manufacturer.length);

      System.arraycopy(sensor_name, 0, code, manufacturer.length, sensor_name.length);

      System.arraycopy(model, 0, code, manufacturer.length + sensor_name.length, model.length);

      return new String(code);
   }

   public static short getVendorCode() {
      return vendor_code;
   }

   public static short getProductCode() {
      return product_code;
   }

}
