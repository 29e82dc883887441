package com.zenratro.secnotes.utils;

/**
 * Two-way text transform; decode is expected to reverse encode.
 */
public interface TextCodec
{
    String encode(String value);
    String decode(String eString);
}
