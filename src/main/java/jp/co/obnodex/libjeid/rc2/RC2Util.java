package jp.co.obnodex.libjeid.rc2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.obnodex.libjeid.util.JJ2000Decoder;
import jp.co.obnodex.libjeid.priv.MmrTiffDecoder;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * RC2 の値のデコード用ユーティリティ。
 *
 * <p>
 * パッケージ内部専用。
 * </p>
 */
final class RC2Util {

	private RC2Util() {
	}

	/**
	 * 末尾の {@code 0} 詰めを除去したうえで US-ASCII として厳格にデコードする。
	 *
	 * @param value エンコードされた値
	 * @return デコードされた文字列。規定外の文字を含む場合は {@code null}
	 */
	static String text(final byte[] value) {
		if (value == null) {
			return null;
		}
		// {0x31, 0x00, 0x00} gives "1", and any byte of 0x80 or above gives null.
		return decodeStrict(trimTrailingNull(value), StandardCharsets.US_ASCII);
	}

	/**
	 * 末尾の {@code 0} 詰めを除去する。
	 *
	 * @param value エンコードされた値
	 * @return 末尾の {@code 0} を除いた値
	 */
	static byte[] trimTrailingNull(final byte[] value) {
		if (value == null) {
			return null;
		}
		int end = value.length;
		// Only trailing zeros are removed, and interior zero bytes stay. The result is always a
		// fresh copy, even when nothing is trimmed.
		while (end > 0 && value[end - 1] == 0x00) {
			end--;
		}
		return Arrays.copyOf(value, end);
	}

	/**
	 * バイト列を UTF-8 として厳格にデコードする。
	 *
	 * @param value エンコードされた値
	 * @return デコードされた文字列。空または不正な場合は {@code null}
	 */
	static String utf8OrNull(final byte[] value) {
		// Empty input gives null here, whereas text returns an empty string for it.
		if (value == null || value.length == 0) {
			return null;
		}
		return decodeStrict(value, StandardCharsets.UTF_8);
	}

	private static String decodeStrict(final byte[] value, final Charset charset) {
		// REPORT makes bad input throw instead of being replaced, so callers see null rather than
		// altered text.
		CharsetDecoder decoder = charset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			return decoder.decode(ByteBuffer.wrap(value)).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/**
	 * JPEG2000(JP2)データをデコードする。
	 *
	 * @param jp2 JP2バイト列
	 * @return デコードされたビットマップ。復号できなければ {@code null}
	 */
	static BitmapARGB decodeJpeg2000(final byte[] jp2) {
		if (jp2 == null || jp2.length == 0) {
			return null;
		}
		try {
			return new BitmapARGB(JJ2000Decoder.decode(jp2));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * MMR圧縮TIFFデータをデコードする。
	 *
	 * @param tiff MMR圧縮TIFFバイト列
	 * @return デコードされたビットマップ。復号できなければ {@code null}
	 */
	static BitmapARGB decodeMmrTiff(final byte[] tiff) {
		if (tiff == null || tiff.length == 0) {
			return null;
		}
		try {
			return MmrTiffDecoder.decode(tiff).toBitmapARGB();
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
