/*
 * Encodes without line wrapping and decodes with Android's default flags, turning Android's
 * unchecked IllegalArgumentException on bad input into the checked Base64DecoderException that
 * callers must handle.
 */
package com.obvovel.adsystem;

import android.support.annotation.NonNull;

/** Base64 of the server's payloads: standard alphabet, no line breaks. */
public class Base64
{
	@NonNull
	public static String encode(@NonNull byte[] data)
	{
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	@NonNull
	public static byte[] decode(@NonNull String data) throws Base64DecoderException
	{
		try
		{
			return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
		}
		catch(IllegalArgumentException ex)
		{
			throw new Base64DecoderException(ex.getMessage());
		}
	}
}
