package com.zenratro.secnotes.utils;

/**
 * Maps a one-byte algorithm type to a codec keyed by the password.
 */
public class CodecFactory
{
    // Returns null for an unknown algorithm type
    public TextCodec createCodec(byte type, String password)
    {
        // Stays null unless type is 1 or 2, so callers must check the result.
        TextCodec tc = null;
        if(type == 1)
            tc = new TeaCipher(password);
        else if(type == 2)
            tc = new AesCipher(password);

        return tc;
    }
}
