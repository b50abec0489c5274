/*
 * Drives a USB device through a UsbTransport by sending framed command packets and reading framed
 * replies. Most command methods put a command code in the first body byte, wrap the body with
 * buildPacket and write it with request byte 0x86. They then read a 64-byte reply with request
 * byte 0x85, check it with isValidResponse and take the status from reply byte 9. Results come
 * back as an int code (0 success, -5 write failed, -6 read failed, -8 bad reply, -2 from ping)
 * plus one-element arrays used as out-parameters. The transport is the only state shared between
 * calls; ping opens it and init closes it.
 */
package com.fm.bio;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

public final class FingerprintDevice {

   /**
    * Created once in the constructor and used by every command; no method replaces it.
    */
   private UsbTransport transport;

   public FingerprintDevice(Context context, Handler handler) {
      transport = new UsbTransport(context, handler);
   }

   /**
    * Frame layout: bytes 0-1 header, bytes 2-5 all 0xFF, byte 6 type 1, bytes 7-8 big-endian
    * length of body plus the 2 checksum bytes, body from byte 9, then the checksum. packetLength
    * is an out-parameter holding the full frame size, which callers pass as the write length.
    * packet must hold 11 + bodyLength bytes.
    */
   private static void buildPacket(byte[] body, int bodyLength, byte[] packet, int[] packetLength) {
      int checksum;
      int length;

      // For a 1-byte body, length is 3 and the checksum lands at bytes 10-11.
      length = bodyLength + 2;
      packet[0] = (byte) 0xEF;
      packet[1] = (byte) 0x01;

      packet[2] = (byte) 0xFF;
      packet[3] = (byte) 0xFF;
      packet[4] = (byte) 0xFF;
      packet[5] = (byte) 0xFF;

      packet[6] = (byte) 1;
      packet[7] = (byte) (length >> 8);
      packet[8] = (byte) length;

      // With a zero-length body nothing is copied, and the checksum follows the length field
      // directly at byte 9.
      if (bodyLength > 0) {
         System.arraycopy(body, 0, packet, 9, bodyLength);
      }

      // Sums bytes 6 through the end of the body as unsigned values, and only the low 16 bits are
      // written. For example, type 1, length 00 03 and body 01 give 1+0+3+1 = 5, stored as 00 05.
      checksum = 0;
      for (int i = 6, end = (9 + length - 2); i < end; i++) {
         checksum += packet[i] & 0xFF;
      }
      packet[9 + length - 2] = (byte) (checksum >> 8);
      packet[9 + length - 1] = (byte) checksum;

      // 6 leading bytes, 1 type byte, 2 length bytes, then length bytes covering body and
      // checksum: 12 for a 1-byte body, 28 for a 17-byte body.
      packetLength[0] = 6 + 1 + 2 + length;
   }

   /**
    * Accepts a reply only if it has the header bytes buildPacket writes, a type byte of 7 or 8,
    * and a checksum matching the same sum buildPacket computes. Bytes 2-5 are not checked.
    */
   private static Boolean isValidResponse(byte[] packet) {
      int checksum;

      Boolean result = false;

      if ((packet[0] & 0xFF) == 0xEF
            && (packet[1] & 0xFF) == 0x01) {
         if ((packet[6] & 0xFF) == 7
               || (packet[6] & 0xFF) == 8) {
            int length = ((packet[7] & 0xFF) << 8) + (packet[8] & 0xFF);
            // The second checksum byte sits at index length + 8, so it must be below
            // packet.length; for a 64-byte array the largest accepted length is 55. The bound uses
            // the array size, not how many bytes the transport filled.
            if (length + 8 >= packet.length) {
               return false;
            }

            checksum = 0;
            // Sums from the type byte through the last body byte, at index length + 6, which is
            // the same range buildPacket uses.
            for (int i = 6, n = (length + 7); i < n; i++) {
               checksum += packet[i] & 0xFF;
            }
            if ((checksum & 0xFFFF) == (((packet[length + 7] & 0xFF) << 8) | (packet[length + 8] & 0xFF))) {
               return true;
            }
         }
      }

      return result;
   }

   /**
    * Reads exactly 512 bytes, so a shorter array throws; the result has two uppercase hex digits
    * per byte, 1024 characters in all.
    */
   private static String toHex(byte[] packet) {
      String result = "";
      for (int i = 0; i < 512; i++) {
         String tmp_result = Integer.toHexString(packet[i] & 0xff);
         if (tmp_result.length() == 1) {
            tmp_result = "0" + tmp_result;
         }
         result = result + tmp_result.toUpperCase();
      }
      return result;
   }

   /**
    * Sends code 0x01 alone. state[0] becomes 1 when reply status byte 9 is 0 and 0 otherwise; on
    * any negative return state is left untouched.
    */
   public final int captureImage(int[] state) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[64];

      /* Write compilation */
      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x01;/* Command code */

      buildPacket(command_send, 1, request, command_data);

      // The frame length from buildPacket, not the 512-byte array size, is the write length.
      command_return = transport.writeData(usb_request, request, command_data[0]);
      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      /* Read compilation */
      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64);
      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      /* Check the packet we received if it was successfull */
      if (isValidResponse(response)) {
         // Byte 9 is the first body byte of the reply, used as a status where 0 means success.
         if (response[9] == 0) {
            state[0] = 1;
         } else {
            state[0] = 0;
         }
      } else {
         return -8;
      }

      return 0;
   }

   /**
    * Same exchange as captureImage with code 0x05. The reply array here is 512 bytes though only
    * 64 are read, so isValidResponse bounds the length field by 512.
    */
   public final int mergeTemplate(int[] state) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];

      /* Write compilation */
      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x05;/* Command code */

      buildPacket(command_send, 1, request, command_data);

      command_return = transport.writeData(usb_request, request, command_data[0]);
      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      /* Read compilation */

      usb_request[0] = (byte) 0x85;/* Read Command */

      command_return = transport.readData(usb_request, response, 64);

      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      if (isValidResponse(response)) {
         if (response[9] == 0) {
            state[0] = 1;
         } else {
            state[0] = 0;
         }

      } else {
         return -8;
      }

      return 0;
   }

   /**
    * Sends code 11, then the image as two raw writes, with no reply read or checked. Each write
    * carries imageBytes.length / 2 bytes, so with 5 bytes both writes are 2 long and the second is
    * copied from bytes 2-3.
    */
   public final int writeImage(byte[] imageBytes) {
      int[] commandData = new int[1];
      byte[] usbRequest = new byte[10];
      byte[] commandSend = new byte[512];
      byte[] request = new byte[512];
      int commandReturn;

      usbRequest[0] = (byte) 0x86;
      commandSend[0] = (byte) 11;
      buildPacket(commandSend, 1, request, commandData);
      commandReturn = transport.writeData(usbRequest, request, commandData[0]);
      if (commandReturn != 0) {
         return -5;
      }
      // usbRequest already holds 0x86 here; the first half is passed as the whole array with a
      // half length.
      usbRequest[0] = (byte) 0x86;
      commandData[0] = (imageBytes.length / 2);

      commandReturn = transport.writeData(usbRequest, imageBytes, commandData[0]);
      if (commandReturn != 0) {
         return -5;
      }

      // Pauses 50 ms between the halves. An interrupt is printed, its flag stays cleared, and the
      // second write still happens.
      try {
         Thread.sleep(50);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      commandData[0] = (imageBytes.length / 2);
      byte[] secondHalf = new byte[imageBytes.length / 2];

      System.arraycopy(imageBytes, (imageBytes.length / 2), secondHalf, 0, (imageBytes.length / 2));
      commandReturn = transport.writeData(usbRequest, secondHalf, commandData[0]);

      if (commandReturn != 0) {
         return -5;
      }

      return 0;
   }


   /**
    * Sends code 0x84 followed by the first 16 bytes of keys, so keys needs at least 16. On status
    * 0, the 16 reply bytes from offset 10 overwrite keys in place; a nonzero status returns -249
    * and leaves keys as sent.
    */
   public final int updateKey(byte[] keys) {
      int[] commandData = new int[1];
      byte[] usbRequest = new byte[10];
      byte[] commandSend = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];
      int commandReturn;

      usbRequest[0] = (byte) 0x86;
      commandSend[0] = (byte) 0x84;
      System.arraycopy(keys, 0, commandSend, 1, 16);
      // The body is 17 bytes, the code plus 16 key bytes, giving a 28-byte frame.
      buildPacket(commandSend, 17, request, commandData);
      commandReturn = transport.writeData(usbRequest, request, commandData[0]);
      if (commandReturn != 0) {
         return -5;
      }
      usbRequest[0] = (byte) 0x85;
      commandReturn = transport.readData(usbRequest, response, 64);

      if (commandReturn != 0) {
         return -6;
      }
      if (isValidResponse(response)) {
         if (response[9] == 0) {
            System.arraycopy(response, 10, keys, 0, 16);
         } else {
            return -249;
         }
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Same exchange as updateKey with code 0x83: 16 key bytes go out, and on status 0 the 16 reply
    * bytes from offset 10 replace them in keys; a nonzero status gives -249.
    */
   public final int authenticate(byte[] keys) {
      int[] commandData = new int[1];
      byte[] usbRequest = new byte[10];
      byte[] commandSend = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];
      int commandReturn;

      usbRequest[0] = (byte) 0x86;
      commandSend[0] = (byte) 0x83;
      System.arraycopy(keys, 0, commandSend, 1, 16);

      buildPacket(commandSend, 17, request, commandData);
      // toHex needs 512 bytes, which both request and the 512-byte response have.
      toHex(request);

      commandReturn = transport.writeData(usbRequest, request, commandData[0]);

      if (commandReturn != 0) {
         return -5;
      }

      usbRequest[0] = (byte) 0x85;
      commandReturn = transport.readData(usbRequest, response, 64);

      if (commandReturn != 0) {
         return -6;
      }
      toHex(response);

      if (isValidResponse(response)) {
         if (response[9] == 0) {
            System.arraycopy(response, 10, keys, 0, 16);
         } else {
            return -249;
         }
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Body of four bytes: code 0x06, a fixed 0x01, then index as two big-endian bytes, so only its
    * low 16 bits are sent; index 300 becomes 01 2C. state[0] is 1 on status 0, else 0.
    */
   public final int storeTemplate(int index, int[] state) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];

      /* Write compilation */
      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x06;/* Command code */
      command_send[1] = (byte) 0x01;
      command_send[2] = (byte) (index >> 8); /* Index > Byte 0 */
      command_send[3] = (byte) index;       /* Index > Byte 1 */

      buildPacket(command_send, (1 + 1 + 2), request, command_data);

      command_return = transport.writeData(usb_request, request, command_data[0]);
      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      /* Read compilation */
      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64);
      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      /* Check the packet we received if it was successfull */
      if (isValidResponse(response)) {
         if (response[9] == 0) {
            state[0] = 1;
         } else {
            state[0] = 0;
         }
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Same four-byte layout as storeTemplate with code 0x07, except byte 1 is the low byte of
    * bufferId instead of a fixed 0x01.
    */
   final int loadRecord(int bufferId, int index, int[] state) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];

      /* Write compilation */
      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x07;/* Command code */
      command_send[1] = (byte) bufferId;
      command_send[2] = (byte) (index >> 8); /* Index > Byte 0 */
      command_send[3] = (byte) index;       /* Index > Byte 1 */

      buildPacket(command_send, (1 + 1 + 2), request, command_data);

      command_return = transport.writeData(usb_request, request, command_data[0]);
      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      /* Read compilation */
      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64);
      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      /* Check the packet we received if it was successfull */
      if (isValidResponse(response)) {
         if (response[9] == 0) {
            state[0] = 1;
         } else {
            state[0] = 0;
         }
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Sends code 0x09 with a fixed 0x01, then writes data as one raw transfer of 512 bytes whatever
    * its length. No reply is read, so a return of 0 only means both writes returned 0.
    */
   public final int writeData(byte[] data) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];

      byte[] command_send = new byte[512];
      byte[] request = new byte[512];

      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x09;/* Command code */
      command_send[1] = (byte) 0x01;

      buildPacket(command_send, (1 + 1), request, command_data);

      command_return = transport.writeData(usb_request, request, command_data[0]);
      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      usb_request[0] = (byte) 0x86;/* Send Command */
      command_data[0] = 512;/* packet length */

      command_return = transport.writeData(usb_request, data, command_data[0]);
      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      return 0;
   }

   /**
    * Sends code 0x08 with the low byte of bufferID, then reads 512 bytes straight into data, which
    * needs room for them. The reply is not checked with isValidResponse, so data holds whatever
    * the device returned.
    */
   public final int readData(byte[] data, byte bufferID) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];

      byte[] command_send = new byte[512];
      byte[] request = new byte[512];

      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x08;/* Command code */
      command_send[1] = (byte) bufferID;/* Buffer id */

      buildPacket(command_send, (1 + 1), request, command_data);

      command_return = transport.writeData(usb_request, request, command_data[0]);
      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      /* Read compilation */
      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, data, 512);

      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      return 0;
   }

   /**
    * Sends code 10, then reads two transfers of (width * height) / 2 bytes each through a
    * 92160-byte scratch buffer, placing them at offset 0 and at the half. For width 8 and height 4
    * each read is 16 bytes and image receives 32; with 3 by 3 only 8 of 9 bytes are filled. Each
    * half must fit the scratch buffer and image must hold both, and neither read is checked with
    * isValidResponse.
    */
   public final int getImage(byte[] image, int width, int height) {
      int command_return;
      int[] command_data = new int[1];

      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];

      byte[] tmp_buffer = new byte[92160];

      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 10;
      buildPacket(command_send, (1), request, command_data);

      command_return = transport.writeData(usb_request, request, command_data[0]);

      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      /* Read compilation */
      usb_request[0] = (byte) 0x85;/* Read Command */

      command_return = transport.readData(usb_request, tmp_buffer, (width * height) / 2);

      if (command_return != 0) {
         /* Error message */
         return -6;
      }
      System.arraycopy(tmp_buffer, 0, image, 0, (width * height) / 2);

      // usb_request still holds 0x85, so the second half uses the same read request.
      command_return = transport.readData(usb_request, tmp_buffer, (width * height) / 2);

      if (command_return != 0) {
         /* Error message */
         return -6;
      }
      System.arraycopy(tmp_buffer, 0, image, (width * height) / 2, (width * height) / 2);

      return 0;
   }

   /**
    * Sends code 0x03 alone. On status 0, score[0] is the big-endian value of reply bytes 10-11; on
    * nonzero status it is set to 0, so a zero score and a failed status look the same to the
    * caller.
    */
   final int matchBuffers(int[] score) {
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];
      int command_return;

      usb_request[0] = (byte) 0x86;
      command_send[0] = (byte) 0x03;

      buildPacket(command_send, (1), request, command_data);
      command_return = transport.writeData(usb_request, request, command_data[0]);

      if (command_return != 0) {
         return -5;
      }

      usb_request[0] = (byte) 0x85;
      command_return = transport.readData(usb_request, response, 64);

      if (command_return != 0) {
         return -6;
      }
      if (isValidResponse(response)) {
         if (response[9] == 0) {
            score[0] = (((response[10] & 0xff) << 8) + (response[11] & 0xff));
         } else {
            score[0] = 0;
         }
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Body of five bytes: code 0x0C, slot high byte, slot low byte, then 00 01.
    */
   final int deleteTemplate(int slot, int[] state) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];

      /* Write command compilation */
      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x0C;/* Command code */
      command_send[1] = (byte) (slot >> 8);/* MSB */
      command_send[2] = (byte) slot;/* LSB */
      command_send[3] = (byte) (0x00);
      command_send[4] = (byte) (0x01);

      buildPacket(command_send, (1 + 1 + 1 + 2), request, command_data);/* Write command compilation */

      command_return = transport.writeData(usb_request, request, command_data[0]);

      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64); /* Response */

      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      /* Check the packet we received if it was successfull */
      if (isValidResponse(response)) {
         // The result is reported only through state: 1 on status 0, 0 otherwise; on -5, -6 or -8
         // state is not written.
         if (response[9] == 0) {
            state[0] = 1;
         } else {
            state[0] = 0;
         }
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Sends code 0x34 alone; on status 0 it copies 32 reply bytes from offset 10 into key, which
    * needs 32 bytes of room. A nonzero status also returns -8, so it cannot be told apart from a
    * bad frame.
    */
   public final int getDeviceKey(byte[] key) {
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];
      int command_return;

      usb_request[0] = (byte) 0x86; // Send Command
      command_send[0] = (byte) 0x34;/* Command code */

      buildPacket(command_send, (1), request, command_data);/* Write command compilation */

      command_return = transport.writeData(usb_request, request, command_data[0]); /* Send Command */

      if (command_return != 0) {
         /* Error message */
         return -5;
      }
      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64); /* Response */

      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      /* Check the packet we received if it was successfull */
      if (isValidResponse(response)) {
         if (response[9] == 0) {
            System.arraycopy(response, 10, key, 0, 32);
         } else {
            return -8;
         }
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Sends code 0x0D alone and checks only the reply framing. Status byte 9 is not read, so 0 is
    * returned whatever status the device reports.
    */
   public final int emptyLibrary() {
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[64];
      int command_return;

      /* Write command compilation */
      usb_request[0] = (byte) 0x86;
      command_send[0] = (byte) 0x0D;/* Command code */

      buildPacket(command_send, (1), request, command_data); /* Write command compilation */

      command_return = transport.writeData(usb_request, request, command_data[0]);

      if (command_return != 0) {
         /* Error message */
         return -5;
      }
      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64);

      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      /* Check the packet we received if it was successfull */
      if (isValidResponse(response)) {
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Only the low byte of bufferId is sent.
    */
   public final int extractFeature(int bufferId, int[] state) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];

      /* Write compilation */
      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x02;/* Command code */
      command_send[1] = (byte) bufferId;/* Buffer id */

      buildPacket(command_send, (1 + 1), request, command_data);
      command_return = transport.writeData(usb_request, request, command_data[0]);
      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      /* Read compilation */
      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64);
      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      /* Check the packet we received if it was successfull */
      if (isValidResponse(response)) {
         // As in captureImage, state[0] follows reply byte 9: 1 for status 0, else 0.
         if (response[9] == 0) {
            state[0] = 1;
         } else {
            state[0] = 0;
         }
      } else {
         return -8;
      }

      return 0;
   }

   /**
    * Six-byte body: 0x04, 0x01, 00 00, then count as two big-endian bytes. On success, reply bytes
    * 10-11 give slot and 12-13 give score. All outputs are zeroed when status is
    * nonzero.
    */
   public final int searchLibrary(int count, int[] slot, int[] score, int[] state) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];

      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x04;/* Command code */
      command_send[1] = (byte) 0x01;
      command_send[2] = (byte) 0x00;
      command_send[3] = (byte) 0x00;
      // Count 1000 goes out as 03 E8; bits above the low 16 are dropped.
      command_send[4] = (byte) (count >> 8);
      command_send[5] = (byte) count;

      buildPacket(command_send, (1 + 1 + 1 + 2 + 1), request, command_data);

      command_return = transport.writeData(usb_request, request, command_data[0]);

      if (command_return != 0) {
         /* Error message */
         return -5;
      }

      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64);

      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      if (isValidResponse(response)) {
         if (response[9] == 0) {
            slot[0] = (((response[10] & 0xff) << 8) + (response[11] & 0xff));
            score[0] = (((response[12] & 0xff) << 8) + (response[13] & 0xff));
            state[0] = 1;
         } else {
            slot[0] = 0;
            score[0] = 0;
            state[0] = 0;
         }

      } else {
         // On -5, -6 or -8 none of slot, score or state is written, so they keep the caller's
         // values.
         return -8;
      }

      return 0;
   }

   /**
    * Only the low byte of page is sent. On a nonzero status the first 32 bytes of table are zeroed
    * and 0 is still returned.
    */
   final int readIndexTable(int page, byte[] table) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];
      byte[] response = new byte[512];

      /* Write command compilation */
      usb_request[0] = (byte) 0x86;/* Send Command */

      command_send[0] = (byte) 0x1F;/* Command code */
      command_send[1] = (byte) page;/* Page */

      buildPacket(command_send, (1 + 1), request, command_data);/* Write command compilation */

      command_return = transport.writeData(usb_request, request, command_data[0]); /* Send Command */

      if (command_return != 0) {
         /* Error message */
         return -5;
      }
      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, response, 64); /* Response */

      if (command_return != 0) {
         /* Error message */
         return -6;
      }

      /* Check the packet we received if it was successfull */
      if (isValidResponse(response)) {
         if (response[9] == 0) {
            // table needs at least 32 bytes; they are taken from right after the status byte.
            System.arraycopy(response, 10, table, 0, 32);
         } else {
            Arrays.fill(table, 0, 32, (byte) 0);
         }
      } else {
         return -8;
      }
      return 0;
   }

   /**
    * Sends code 0x16, then reads DeviceInfo.bufferSize bytes (128 unless changed) raw into data,
    * without checking the reply; data needs at least that many bytes.
    */
   public final int readBuffer(byte[] data) {
      int command_return;
      int[] command_data = new int[1];
      byte[] usb_request = new byte[10];
      byte[] command_send = new byte[512];
      byte[] request = new byte[512];

      usb_request[0] = (byte) 0x86;
      command_send[0] = (byte) 0x16;  // Command code

      buildPacket(command_send, (1), request, command_data);

      command_return = transport.writeData(usb_request, request, command_data[0]);

      if (command_return != 0) {
         return -5;
      }

      usb_request[0] = (byte) 0x85;/* Read Command */
      command_return = transport.readData(usb_request, data, DeviceInfo.bufferSize);

      if (command_return != 0) {
         return -6;
      }

      return 0;
   }

   /**
    * Only closes the transport and always returns 0; ping is the method here that opens it again.
    */
   public final int init() {

      transport.close();

      return 0;
   }

   /**
    * Opens the transport, then reads 2 bytes with request byte 0x87 and succeeds only if the first
    * is 0x55. Open failure, read failure and a wrong first byte all return -2.
    */
   public final int ping() {
      int command_return;
      byte[] usb_request;
      byte[] usb_response;

      usb_request = new byte[10];
      usb_response = new byte[10];

      command_return = transport.open();
      if (command_return != 0) {
         /* Error message */
         return -2;
      }

      usb_request[0] = (byte) 0x87;/* Send Command */
      command_return = transport.readData(usb_request, usb_response, 2);

      if (command_return != 0) {
         /* Error message */
         return -2;
      }

      if ((usb_response[0] &0xff)== 0x55) {/* Header Correct */

      } else {
         /* Error message */
         return -2;
      }
      return 0;
   }

}
