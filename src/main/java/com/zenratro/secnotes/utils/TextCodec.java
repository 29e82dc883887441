package com.zenratro.secnotes.utils;

/**
 * Two-way text transform; encrypt and decrypt reverse each other.
 */
public interface TextCodec
{
    String decrypt(String encryptedText);
    String encrypt(String text);
}
