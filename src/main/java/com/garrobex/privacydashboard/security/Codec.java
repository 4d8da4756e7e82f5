/*
 * Converts between strings and UTF-8 bytes, and between bytes and URL-safe base64 without padding
 * or line breaks; both base64 methods use the same flags so encoded text decodes back.
 */
package com.garrobex.privacydashboard.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

class Codec {

    static String toUtf8String(byte[] bytes) {
        return toUtf8String(bytes, 0, bytes.length);
    }

    static String toUtf8String(byte[] bytes, int offset, int length) {
        try {
            // UTF-8 is always available, so the checked exception is rethrown unchecked.
            return new String(bytes, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException u) {
            throw new RuntimeException(u);
        }
    }

    static byte[] toUtf8Bytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException u) {
            throw new RuntimeException(u);
        }
    }

    static String base64Encode(byte[] bytes) {
        // For example 48 bytes encode to 64 characters, with no trailing '='.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static byte[] base64Decode(String cipherText) {
        return Base64.decode(cipherText, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
