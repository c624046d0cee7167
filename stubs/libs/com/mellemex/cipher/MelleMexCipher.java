package com.mellemex.cipher;

/**
 * Stand-in for the card reader maker's frame cipher, which is secret: it leaves each frame as it
 * is.
 */
public class MelleMexCipher {

    public static void encryptFirstDataFrame(byte[] frame, int length) {
    }

    public static void decryptLastDataFrame(byte[] frame, int length) {
    }
}
