/*
 * Reads data files of a card application through a shared JeidReader and checks its PINs against
 * that reader. Every method first selects an EF and then reads from it or verifies against it, so
 * the reader's current selection is the state these calls share. readFiles gathers several EFs
 * into one INTextFiles keyed by the reader's path. readAttributes and getEntries parse the one EF
 * behind readAttributesBytes into different types.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.util.Date;

import jp.co.obnodex.libjeid.in.INTextAttributes;
import jp.co.obnodex.libjeid.in.INTextFiles;
import jp.co.obnodex.libjeid.in.INTextMyNumber;

/**
 * マイナンバーカードのテキスト情報アプリケーション.
 */
public class INTextAP {
	/**
	 * Each method here changes this reader's EF selection, so no other select on the same reader
	 * may come between a select and the read or verify that follows it.
	 */
	private JeidReader reader;

	public INTextAP(final JeidReader reader) {
		this.reader = reader;
	}

	/**
	 * Reads EFs 0002 to 0007 in order. A read refused with status word 0x6982 only leaves that EF
	 * out of the result, while any other APDU failure aborts the whole read.
	 */
	public INTextFiles readFiles() throws IOException {
		INTextFiles files = new INTextFiles();
		byte[] res;
		int size;

		/* 個人情報のASN.1データの大きさを取得する */
		try {
			// This EF has no fixed length: its first 7 bytes go to ASN1PartialParser, and the size
			// it reports is then read in one call.
			reader.selectEF("0002");
			byte[] head = reader.readBinary(7);
			ASN1PartialParser partial = new ASN1PartialParser(head);
			size = partial.getSize();
			res = reader.readBinary(size);
			files.put(reader.getPath(), res);
		} catch (APDUException e) {
			if (e.getResponseAPDU().getSw() != 0x6982) {
				throw e;
			}
		}

		try {
			reader.selectEF("0003");
			// Fixed-length EFs are read with a constant byte count instead of a parsed header.
			res = reader.readBinary(336);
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

		try {
			reader.selectEF("0005");
			byte[] head = reader.readBinary(7);
			ASN1PartialParser partial = new ASN1PartialParser(head);
			size = partial.getSize();
			res = reader.readBinary(size);
			files.put(reader.getPath(), res);
		} catch (APDUException e) {
			if (e.getResponseAPDU().getSw() != 0x6982) {
				throw e;
			}
		}

		try {
			reader.selectEF("0006");
			res = reader.readBinary(269);
			files.put(reader.getPath(), res);
		} catch (APDUException e) {
			if (e.getResponseAPDU().getSw() != 0x6982) {
				throw e;
			}
		}

		try {
			reader.selectEF("0007");
			res = reader.readBinary(537);
			files.put(reader.getPath(), res);
		} catch (APDUException e) {
			if (e.getResponseAPDU().getSw() != 0x6982) {
				throw e;
			}
		}

		// Runs after all six attempts, whether or not some EFs were skipped.
		files.setReadDate(new Date());
		files.updateSha256Digest();

		return files;
	}

	/**
	 * マイナンバーを読み出す.
	 *
	 * @return マイナンバー(12桁の数字)
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号を間違えた場合
	 * @throws UnsupportedOperationException マイナンバーを読み出せない場合
	 */
	public String getMyNumber() throws IOException, InvalidPinException, UnsupportedOperationException {
		INTextMyNumber myNumber = readMyNumber();
		return myNumber.getMyNumber();
	}

	/**
	 * マイナンバーを取得する.
	 *
	 * @return マイナンバー
	 * @throws IOException IOエラーが発生した場合
	 * @throws UnsupportedOperationException マイナンバーを読み出せない場合
	 */
	public INTextMyNumber readMyNumber() throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public INCardInputHelperEntries getEntries() throws IOException, InvalidPinException {
		byte[] res = readAttributesBytes();
		return new INCardInputHelperEntries(res);
	}

	/**
	 * 属性情報を読みだす.
	 *
	 * @return 属性情報
	 * @throws IOException IOエラーが発生した場合
	 */
	public INTextAttributes readAttributes() throws IOException {
		byte[] res = readAttributesBytes();
		return new INTextAttributes(res);
	}

	/**
	 * Shared by readAttributes and getEntries, so both parse the same bytes from EF 0002. Unlike
	 * in readFiles, a 0x6982 refusal is not caught here.
	 */
	protected byte[] readAttributesBytes() throws IOException{
		reader.selectEF("0002");
		byte[] head = reader.readBinary(7);
		ASN1PartialParser partial = new ASN1PartialParser(head);
		int size = partial.getSize();
		return reader.readBinary(size);
	}

	/**
	 * 暗証番号の残り試行回数を取得する.
	 *
	 * @return 暗証番号の残り試行回数
	 * @throws IOException IOエラーが発生した場合
	 */
	public int getPin() throws IOException {
		// Each PIN method selects the EF tied to its PIN first, because getPin and verify act on
		// the current selection.
		reader.selectEF("0011");
		return reader.getPin();
	}

	/**
	 * 暗証番号を検証する.
	 *
	 * @param pin 暗証番号
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public void verifyPin(final String pin) throws IOException, InvalidPinException {
		reader.selectEF("0011");
		reader.verify(pin);
	}

	/**
	 * 暗証番号Aの残り試行回数を取得する.
	 *
	 * @return 暗証番号の残り試行回数
	 * @throws IOException IOエラーが発生した場合
	 */
	public int getPinA() throws IOException {
		reader.selectEF("0014");
		return reader.getPin();
	}

	/**
	 * 暗証番号Aを検証する.
	 *
	 * @param pin 暗証番号
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public void verifyPinA(final String pin) throws IOException, InvalidPinException {
		reader.selectEF("0014");
		reader.verify(pin);
	}

	/**
	 * 暗証番号Bの残り試行回数を取得する.
	 *
	 * @return 暗証番号の残り試行回数
	 * @throws IOException IOエラーが発生した場合
	 */
	public int getPinB() throws IOException {
		reader.selectEF("0015");
		return reader.getPin();
	}

	/**
	 * 暗証番号Bを検証する.
	 *
	 * @param pin 暗証番号
	 * @throws IOException IOエラーが発生した場合
	 * @throws InvalidPinException 暗証番号が間違っている場合
	 */
	public void verifyPinB(final String pin) throws IOException, InvalidPinException {
		reader.selectEF("0015");
		reader.verify(pin);
	}
}
