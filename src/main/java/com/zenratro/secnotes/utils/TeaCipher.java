/*
 * Encrypts and decrypts byte arrays with a 32-round TEA-style routine over pairs of 32-bit ints,
 * and exposes String versions through TextCodec. encryptBytes packs data big-endian after a plain
 * length int, enciphers each pair, and unpacks every int back to bytes. decryptBytes reverses
 * these steps and trims the result to the stored length. pack and unpack, and encipher and
 * decipher, must stay exact mirror images or round trips fail.
 */
package com.zenratro.secnotes.utils;

import java.nio.charset.StandardCharsets;

public class TeaCipher implements TextCodec
{
    /****
     * TEA block cipher keyed from the password with a fixed suffix appended.
     * The first int of every buffer holds the length of the plain data.
     ****/
    private final int[] key;

    public TeaCipher(String key)
    {
        // A short password only prints a warning; it is not rejected here.
        if(key.length() < 4)
        {
            System.out.println("Password should be at least 4 characters!");
        }
        key += "securenotepadv1"; // add secret salt
        byte[] password = key.getBytes();
        // The suffix is 15 bytes, so with an ASCII password only an empty one fails here; "abcd"
        // gives 19 bytes, and only the first 16 are used.
        if(password.length < 16)
        {
            AppLog.addLogLineAndSend("Got invalid key in tea " + key, true);
            throw new RuntimeException("Invalid key: Length was less than 16 bytes");
        }
        this.key = new int[4];

        int off = 0;
        for (int i = 0; i < 4; i++)
        {
            // Key bytes are read little-endian, e.g. bytes 1,2,3,4 give 0x04030201, unlike the
            // big-endian packing of data.
            this.key[i] = (password[off++] & 0xff) |
                    ((password[off++] & 0xff) << 8) |
                    ((password[off++] & 0xff) << 16) |
                    ((password[off++] & 0xff) << 24);
        }
    }

    private void encipher(final int[] block)
    {
        // 1st int in block holds the data length so skip it
        if((block.length % 2) != 1)
            AppLog.onCheckFailed("Brew check failed");

        // Needs pairs of ints after the length int - this is the reason why we have +1 in all size calculations
        for (int st = 1; st < block.length; st += 2)
        {
            int i = block[st];
            int j = block[st + 1];
            int cycle;
            int sum = 0;
            final int delta = 0x9e3779b9;

            for (cycle = 32; cycle-- > 0; )
            {

                sum += delta;
                // Each half mixes in the running sum and two key ints; decipher undoes these steps
                // in exactly the reverse order.
                i += (((j << 4) + key[0]) ^ j) + ((j >>> 5) ^ sum);
                i += key[1];
                j += (((i << 4) + key[2]) ^ i) + ((i >>> 5) ^ sum);
                j += key[3];
            }

            block[st] = i;
            block[st + 1] = j;
        }
    }

    private void pack(final byte[] src, final int[] dest, final int destOffset)
    {
        if((src.length / 4) + destOffset > dest.length)
        {
            AppLog.onCheckFailed("ERROR: packing failed as dest length is bigger than offset + source length");
        }
        int i = destOffset;
        dest[i] = 0;
        int shift = 24;
        for (byte b : src)
        {
            // Bytes fill each int from the high byte down, so 0x01,0x02 give 0x01020000; a
            // trailing partial int keeps zeros in its low bytes.
            dest[i] |= (b & 0xff) << shift;
            if (shift == 0)
            {
                shift = 24;
                i++;
                if(i < dest.length)
                    dest[i] = 0;
            } else
            {
                shift -= 8;

            }
        }
    }

    private void decipher(final int[] block)
    {
        // 1st int in block holds the data length so skip it
        if((block.length % 2) != 1)
            AppLog.onCheckFailed("Unbrew check failed");

        for (int st = 1; st < block.length; st += 2)
        {
            int i = block[st];
            int j = block[st + 1];
            int cycle;
            // This is the sum encipher reaches after 32 additions of delta, truncated to 32 bits,
            // so each round removes one delta.
            int sum = 0xc6ef3720;
            final int delta = 0x9e3779b9;

            for (cycle = 32; cycle-- > 0; )
            {
                j -= (((i << 4) + key[2]) ^ i) + ((i >>> 5) ^ sum);
                j -= key[3];
                i -= (((j << 4) + key[0]) ^ j) + ((j >>> 5) ^ sum);
                i -= key[1];
                sum -= delta;
            }

            block[st] = i;
            block[st + 1] = j;
        }

    }

    private byte[] unpack(final int[] source, final int sourceOffset, final int length)
    {
        if(length > (source.length - sourceOffset) * 4)
        {
            AppLog.onCheckFailed("ERROR: Unpacking failed as dest length is bigger than source length - offset");
        }
        final byte[] result = new byte[length];
        for (int i = sourceOffset, shift = 0, j = 0; j < length; j++)
        {
            // Bytes are taken from the high end first, the inverse of pack; the mask drops sign
            // bits from the arithmetic shift.
            result[j] = (byte) ((source[i] >> (24 - (shift++) * 8)) & 0xff);
            if (shift == 4)
            {
                i++;
                shift = 0;
            }
        }

        return result;
    }

    @Override
    public String decrypt(String cipherText)
    {
        if (cipherText == null || cipherText.isEmpty())
            return "";

        try
        {
            // ISO-8859-1 maps each byte 0-255 to one char and back, so the cipher bytes survive
            // the trip through a String.
            byte[] clearBytes = decryptBytes(cipherText.getBytes(StandardCharsets.ISO_8859_1));
            String plainText = new String(clearBytes, StandardCharsets.ISO_8859_1);
            return plainText;
        } catch (Exception ex)
        {
            AppLog.addMessageWithException("Error decrypting " + cipherText, ex);
            return "";
        }
    }

    @Override
    public String encrypt(String plainText)
    {
        if (plainText == null || plainText.isEmpty())
            return "";

        try
        {
            byte[] encBytes = encryptBytes(plainText.getBytes(StandardCharsets.ISO_8859_1));
            String encStr = new String(encBytes, StandardCharsets.ISO_8859_1);
            return encStr;
        } catch (Exception ex)
        {
            AppLog.addMessageWithException("Error encrypting", ex);
            return "";
        }
    }

    public byte[] decryptBytes(byte[] cipherData)
    {
        if(cipherData.length%4 != 0 || (cipherData.length / 4)%2 != 1)
            AppLog.onCheckFailed("Decrypt check failed!");
        int[] pbuf = new int[cipherData.length/4];
        pack(cipherData, pbuf, 0);
        decipher(pbuf);
        // Index 0 was never enciphered, so it still holds the original length and cuts away the
        // zero padding.
        return unpack(pbuf, 1, pbuf[0]);
    }

    public byte[] encryptBytes(byte[] data)
    {
        // Rounds up to whole 8-byte pairs: 10 bytes give num 2, a 5-int buffer and a 20-byte
        // result.
        final int num = data.length / 8 + (data.length % 8 == 0 ? 0 : 1);
        final int[] tmpbuf = new int[2 * num + 1];
        tmpbuf[0] = data.length;

        pack(data, tmpbuf, 1);
        encipher(tmpbuf);
        // Unpacking from index 0 puts the clear length int at the front of the output.
        return unpack(tmpbuf, 0, tmpbuf.length * 4);
    }

}
