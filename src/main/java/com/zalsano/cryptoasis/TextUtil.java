package com.zalsano.cryptoasis;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.io.IOException;
import java.io.InputStream;

public class TextUtil {

	/**
	 * Reads with one read() call into 8192 bytes, so longer files are cut short.
	 */
	public static Spanned readText(Context context, String assetFileName)
			throws IOException {
		InputStream is = context.getAssets().open(assetFileName);
		byte[] buffer = new byte[8192];
		int totalBytes;
		try {
			totalBytes = is.read(buffer, 0, buffer.length);
		} finally {
			is.close();
		}
		// Carriage returns become spaces before the text is parsed as HTML.
		return Html.fromHtml(new String(buffer, 0, totalBytes, "ASCII")
				.replace('\r', ' '));
	}
}
