/*
 * Expands a secret and a seed into exactly the requested number of bytes by chaining HMAC-SHA256
 * rounds; JCE failures surface as CryptoException with the cause attached.
 */
package com.garrobex.privacydashboard.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
    HMAC-SHA256 based key expansion (P_SHA256): derives a key of the requested length
    from a secret and a seed.
 */
class KeyDerivation {

    private static int min(int a, int b) {
        if (a > b) {
            return b;
        }
        return a;
    }

    static byte[] pSha256(byte[] secret, byte[] seed, int length) throws CryptoException {
        Mac mac;
        SecretKeySpec signingKey;
        try {
            // NoSuchAlgorithmException Error in createTokenSecret
            mac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            String message = "Error in createTokenSecret: " + e.getLocalizedMessage();
            throw new CryptoException(message, e);
        }

        // A negative length fails here; zero returns an empty array without any HMAC round.
        byte[] output = new byte[length];

        int offset = 0;
        int written = 0;

        // The chain value starts as the seed; each round replaces it with HMAC(secret, previous
        // value).
        byte[] ai = seed;
        byte[] yi;

        while (length - written > 0) {
            // mac.init() expects a Key reference. Create via SecretKeySpec.
            signingKey = new SecretKeySpec(secret, "HMACSHA256");

            try {
                // InvalidKeyException  Error in P_SHA256
                mac.init(signingKey);
                mac.update(ai);
                ai = mac.doFinal();
                mac.reset();
                mac.init(signingKey);
                // Each output block is HMAC(secret, chain value followed by the seed), 32 bytes
                // long.
                mac.update(ai);
                mac.update(seed);

                int remainder = length - written;
                yi = mac.doFinal();
                // Only the last block is cut short: a length of 48 takes two rounds, copying 32
                // then 16 bytes.
                int count = min(remainder, yi.length);
                System.arraycopy(yi, 0, output, offset, count);
                written += count;
                offset += count;
            } catch (InvalidKeyException e) {
                String message = "Error in P_SHA256: " + e.getLocalizedMessage();
                throw new CryptoException(message, e);
            }


        }
        return output;

    }

}
