package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

/**
 * DL のダウンロードファイルを抽象化します。
 */
public class DLFiles extends DriverLicenseFiles {
	/**
	 * DL アプレット・フィジカルファイルを読み込みます。
	 *
	 * @param buf 読み込みバッファ
	 * @throws IOException 読み込み失敗時
	 */
	public static DLFiles load(byte buf[]) throws IOException {
		// A new DLFiles is handed to the inherited load to fill and return.
		return load(buf, new DLFiles());
	}
}
