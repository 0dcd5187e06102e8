/*
 * Writes the fields of one SMS-DELIVER into a byte stream in order: an empty service centre, the
 * first octet, the originating address, the protocol identifier, the data coding scheme, the
 * current time as timestamp, then the user data length and the text. isGsmText picks the encoding.
 * GSM text is packed seven bits per character by packSeptets, and any other text goes out as UCS-2
 * big-endian.
 */
package com.android.demovideo.demo.mms;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Builds 3GPP SMS-DELIVER PDUs, as a phone receives them, for the demo card messages.
 */
public class SmsPduEncoder {
    /** Characters whose GSM 7-bit default alphabet code equals their ASCII code. */
    private static final String GSM_SAME_AS_ASCII =
            " !\"#%&'()*+,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\n\r";

    /**
     * A single-part SMS-DELIVER from address with body, in GSM 7-bit when the text allows it and
     * in UCS-2 otherwise. A flash message (class 0) is shown at once instead of being stored.
     */
    public static byte[] encodePdu(String address, String body, boolean flash) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // No service centre address; first octet: SMS-DELIVER, no more messages to send.
        pdu.write(0x00);
        pdu.write(0x04);
        boolean international = address.startsWith("+");
        String digits = international ? address.substring(1) : address;
        // The address length counts digits, not octets: "+8613" gives a length of 4, then type
        // 0x91 and the octets 0x68 0x31.
        pdu.write(digits.length());
        pdu.write(international ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0x00); // protocol identifier
        boolean gsm = isGsmText(body);
        // In the data coding scheme, 0x08 selects UCS-2 and 0x10 adds message class 0 for flash.
        pdu.write((gsm ? 0x00 : 0x08) | (flash ? 0x10 : 0x00));
        writeTimestamp(pdu, Calendar.getInstance());
        if (gsm) {
            // For GSM text the length field counts characters (septets); in the UCS-2 branch it
            // counts octets.
            pdu.write(body.length());
            byte[] packed = packSeptets(body);
            pdu.write(packed, 0, packed.length);
        } else {
            // UTF-16BE gives two octets per character in the Basic Multilingual Plane, which
            // matches UCS-2 over that range.
            byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
            pdu.write(text.length);
            pdu.write(text, 0, text.length);
        }
        return pdu.toByteArray();
    }

    private static boolean isGsmText(String text) {
        for (int i = 0; i < text.length(); i++) {
            // A single character outside the shared set switches the whole body to UCS-2. That
            // includes GSM characters whose code differs from ASCII, such as @.
            if (GSM_SAME_AS_ASCII.indexOf(text.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Digits two to an octet, low nibble first, padded with F. */
    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = Character.digit(digits.charAt(i), 10);
            // An odd number of digits fills the last high nibble with F: "123" gives 0x21 0xF3.
            int high = i + 1 < digits.length() ? Character.digit(digits.charAt(i + 1), 10) : 0x0F;
            out.write((high << 4) | low);
        }
    }

    private static void writeTimestamp(ByteArrayOutputStream out, Calendar time) {
        int[] fields = {time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND)};
        for (int field : fields) {
            // Each field is written as two decimal digits in swapped order: minute 45 becomes
            // 0x54.
            out.write(((field % 10) << 4) | (field / 10));
        }
        // The time zone is counted in quarter hours from the zone and daylight offsets. UTC+8
        // gives 32, written as 0x23. UTC-5 gives -20, written as 0x02 plus sign bit 0x08, that is
        // 0x0A.
        int quarters = (time.get(Calendar.ZONE_OFFSET) + time.get(Calendar.DST_OFFSET)) / (15 * 60 * 1000);
        int zone = Math.abs(quarters);
        out.write(((zone % 10) << 4) | (zone / 10) | (quarters < 0 ? 0x08 : 0x00));
    }

    private static byte[] packSeptets(String text) {
        // Seven bits per character, rounded up to whole octets: 8 characters fill 7 octets, and 9
        // characters need 8.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int septet = text.charAt(i) & 0x7F;
            int bit = i * 7;
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // At bit offset 0 or 1 the whole septet fits in the current octet; from offset 2 on,
            // its top bits spill into the next octet. For i = 1 the offset is 7, so bit 0 stays in
            // octet 0 and bits 1 to 6 go to octet 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return packed;
    }
}
