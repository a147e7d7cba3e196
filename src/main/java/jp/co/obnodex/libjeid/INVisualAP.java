/*
 * Reads files and checks PINs of a second card application over a JeidReader, selecting an EF
 * before each read or verify as INTextAP does. readFiles requires EF 0003 and treats EFs 0002 and
 * 0004 as optional. verifyPin switches the reader to an INTextAP, reads a number there and uses it
 * as PIN A here. Because the reader's selection is shared, that switch has to be undone before
 * further calls on this object.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.util.Date;

import jp.co.obnodex.libjeid.in.INTextMyNumber;
import jp.co.obnodex.libjeid.in.INVisualEntries;
import jp.co.obnodex.libjeid.in.INVisualFiles;
import jp.co.obnodex.libjeid.in.INVisualMyNumber;

/**
 * マイナンバーカードの券面事項アプリケーション.
 */
public class INVisualAP {
	private JeidReader reader;

	public INVisualAP(final JeidReader reader) {
		this.reader = reader;
	}

	/**
	 * アプリケーションのファイルを読み出す
	 *
	 * @return 読み出せたファイルのデータ
	 * @throws IOException IOエラーが発生した場合
	 */
	public INVisualFiles readFiles() throws IOException {
		INVisualFiles files = new INVisualFiles();
		byte[] res;
		byte[] head;
		ASN1PartialParser partial;
		int size;

		/* ASN.1データの大きさを取得してから読み出す */
		reader.selectEF("0003");
		head = reader.readBinary(7);
		partial = new ASN1PartialParser(head);
		size = partial.getSize();
		res = reader.readBinary(size);
		files.put(reader.getPath(), res);

		// A 0x6982 refusal on this EF or the next only leaves it out of the files; other status
		// words are rethrown.
		try {
			reader.selectEF("0002");
			head = reader.readBinary(7);
			partial = new ASN1PartialParser(head);
			size = partial.getSize();
			res = reader.readBinary(size);
			files.put(reader.getPath(), res);
		} catch (APDUException e) {
			if (e.getResponseAPDU().getSw() != 0x6982) {
				throw e;
			}
		}

		try {
			reader.selectEF("0004");
			res = reader.readBinary(568);
			files.put(reader.getPath(), res);
		} catch (APDUException e) {
			if (e.getResponseAPDU().getSw() != 0x6982) {
				throw e;
			}
		}

		files.setReadDate(new Date());
		files.updateSha256Digest();

		return files;
	}

	/**
	 * 個人情報の主要な項目を取得する
	 *
	 * @return エントリ
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号を間違えた場合
	 */
	public INCardFrontEntries getFrontEntries() throws IOException, InvalidPinException {
		byte[] res = readVisualEntriesBytes();
		return new INCardFrontEntries(res);
	}

	/**
	 * 個人情報を読み出す
	 *
	 * @return エントリ
	 * @throws IOException IOエラーが発生した場合
	 */
	public INVisualEntries readEntries() throws IOException {
		byte[] res = readVisualEntriesBytes();
		return new INVisualEntries(res);
	}

	/**
	 * Shared by getFrontEntries and readEntries; no error is caught here, including a 0x6982
	 * refusal.
	 */
	protected byte[] readVisualEntriesBytes() throws IOException {
		reader.selectEF("0002");
		byte[] head = reader.readBinary(7);
		ASN1PartialParser partial = new ASN1PartialParser(head);
		int size = partial.getSize();
		return reader.readBinary(size);
	}

	/**
	 * マイナンバーを取得する
	 *
	 * @return マイナンバー
	 * @throws IOException IOエラーが発生した場合
	 * @throws UnsupportedOperationException マイナンバーを読み出せない場合
	 */
	public INVisualMyNumber readMyNumber() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 暗証番号Aの残り試行回数を取得する
	 *
	 * @return 暗証番号の残り試行回数
	 * @throws IOException IOエラーが発生した場合
	 */
	public int getPinA() throws IOException {
		// Here PIN A is EF 0013 and PIN B is EF 0012, not the EFs INTextAP uses.
		reader.selectEF("0013");
		return reader.getPin();
	}

	/**
	 * 暗証番号Aを検証する
	 *
	 * @param pin 暗証番号
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public void verifyPinA(final String pin) throws IOException, InvalidPinException {
		reader.selectEF("0013");
		reader.verify(pin);
	}

	/**
	 * 暗証番号Bの残り試行回数を取得する
	 *
	 * @return 暗証番号の残り試行回数
	 * @throws IOException IOエラーが発生した場合
	 */
	public int getPinB() throws IOException {
		reader.selectEF("0012");
		return reader.getPin();
	}

	/**
	 * 暗証番号Bを検証する
	 *
	 * @param pin 暗証番号
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public void verifyPinB(final String pin) throws IOException, InvalidPinException {
		reader.selectEF("0012");
		reader.verify(pin);
	}

	/**
	 * テキストAPで暗証番号を検証し、読み出したマイナンバーで暗証番号Aを検証する
	 * @param pin 暗証番号
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public void verifyPin(final String pin) throws IOException, InvalidPinException {
		/* テキストAPを選択する */
		try {
			// From here on the reader points into the INTextAP returned here, so the EF selects
			// below address its files.
			INTextAP ap = reader.selectINTextAP();
			ap.verifyPin(pin);

			// マイナンバーを取得する
			reader.selectEF("0001");
			// INTextMyNumber parses the 17 bytes of EF 0001, and its number string becomes the PIN
			// A value.
			byte[] res = reader.readBinary(17);
			INTextMyNumber myNumber = new INTextMyNumber(res);
			String number = myNumber.getMyNumber();

			// Selects this DF again so that verifyPinA's select of EF 0013 runs against it instead
			// of the text application.
			reader.selectDF("D3921000310001010402");
			verifyPinA(number);
		} catch (InvalidPinException ipe) {
			// Only InvalidPinException restores the DF before being rethrown; other exceptions
			// leave the reader where the failure happened.
			reader.selectDF("D3921000310001010402");
			throw ipe;
		}
	}
}
