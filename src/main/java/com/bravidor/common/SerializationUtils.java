/*
 * Turns Serializable objects into text and back. Java serialization produces bytes, and each byte
 * becomes two letters from 'a' to 'p', high nibble first, instead of standard hex digits.
 * deserialize reads only that letter encoding.
 */
package com.bravidor.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {

    public static Object deserialize(String hexString) {
        Object object = null;
        if (hexString != null && hexString.length() != 0) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(fromHexString(hexString));
                ObjectInputStream ois = new ObjectInputStream(bis);
                // Any failure, such as malformed text or an unknown class, returns null, as does a
                // null or empty string.
                object = ois.readObject();

            } catch (Exception e) {


            }
        }
        return object;
    }

    public static String serialize(Serializable obj) {
        if (obj == null) {
            // null becomes an empty string, while a serialization failure returns null.
            return "";
        }
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(obj);
            oos.close();

            return toHexString(bao.toByteArray());
        } catch (Exception e) {

        }
        return null;
    }

    public static String toHexString(byte[] array) {
        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < array.length; i++)
        {

            // Example: byte 0x3C gives 'a'+3 = 'd', then 'a'+12 = 'm', so "dm"; the mask keeps
            // sign extension of negative bytes out of the high nibble.
            stringBuffer.append((char) ((array[i] >> 4 & 0xF) + 'a'));
            stringBuffer.append((char) ((array[i] & 0xF) + 'a'));
        }

        return stringBuffer.toString();
    }


    public static byte[] fromHexString(String hexString)
    {
        byte[] bytes = new byte[hexString.length() / 2];

        for (int k = 0; k < hexString.length(); k += 2) {
            // Inverse of toHexString; an odd-length string throws when charAt(k + 1) runs past the
            // end.
            bytes[(k / 2)] = ((byte)((hexString.charAt(k) - 'a') << 4));
            bytes[(k / 2)] = ((byte)(bytes[(k / 2)] + (byte)(hexString.charAt(k + 1) - 'a')));
        }

        return bytes;
    }

}
