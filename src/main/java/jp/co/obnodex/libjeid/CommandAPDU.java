/*
 * Holds an ISO 7816 command (class, instruction, P1, P2, optional data and optional Le) built by
 * the four case factories, and turns it into the bytes sent to the card. getBytes picks short or
 * extended length encoding from the data length and Le. The secure-messaging subclasses call the
 * protected constructor to swap in wrapped data.
 */
package jp.co.obnodex.libjeid;

import java.io.ByteArrayOutputStream;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * CommandAPDUを表すクラスです。
 *
 */
class CommandAPDU {
    private final int cla;
    private final int ins;
    private final int p1;
    private final int p2;
    private final byte[] data;
    /**
     * -1 when no response data is expected.
     */
    private final int le;

    protected CommandAPDU(final int cla, final int ins, final int p1, final int p2,
                          final byte[] data, final int le) {
        // Each header value is masked to 0 to 255, so a sign-extended byte such as (byte) 0x86,
        // which is -122, is stored as 0x86.
        this.cla = cla & 0xFF;
        this.ins = ins & 0xFF;
        this.p1 = p1 & 0xFF;
        this.p2 = p2 & 0xFF;
        // The array is kept as given, and getData returns that same array.
        this.data = data;
        this.le = le;
    }

    /**
     * ヘッダのみのコマンドを構築します。
     */
    public static CommandAPDU case1(final int cla, final int ins, final int p1, final int p2) {
        return new CommandAPDU(cla, ins, p1, p2, null, -1);
    }

    /**
     * 応答データを受け取るコマンドを構築します。Le over 256 is sent in extended length, and
     * 65536 is written as 0000.
     */
    public static CommandAPDU case2(final int cla, final int ins, final int p1, final int p2,
                                    final int le) {
        return new CommandAPDU(cla, ins, p1, p2, null, le);
    }

    /**
     * コマンドデータを送るコマンドを構築します。
     */
    public static CommandAPDU case3(final int cla, final int ins, final int p1, final int p2,
                                    final byte[] data) {
        return new CommandAPDU(cla, ins, p1, p2, data, -1);
    }

    /**
     * コマンドデータを送り応答データを受け取るコマンドを構築します。
     */
    public static CommandAPDU case4(final int cla, final int ins, final int p1, final int p2,
                                    final byte[] data, final int le) {
        return new CommandAPDU(cla, ins, p1, p2, data, le);
    }

    public int getCla() {
        return cla;
    }

    public int getIns() {
        return ins;
    }

    public int getP1() {
        return p1;
    }

    public int getP2() {
        return p2;
    }

    public byte[] getData() {
        return data;
    }

    public int getLe() {
        return le;
    }

    /**
     * 送信するバイト列を返します。Data over 255 bytes or Le over 256 switch to extended length.
     */
    public byte[] getBytes() {
        // Null and empty data are treated alike: no Lc is written and no body is sent.
        final boolean hasData = data != null && data.length > 0;
        // Extended form is used when the data exceeds 255 bytes or Le exceeds 256. Le of exactly
        // 256 still fits the short form as a single 00.
        final boolean extended = (hasData && data.length > 255) || le > 256;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (extended) {
            // This 00 marker opens the extended length fields, whether Lc or Le follows it.
            out.write(0);
        }
        if (hasData) {
            if (extended) {
                out.write(data.length >> 8);
            }
            out.write(data.length & 0xFF);
            out.write(data, 0, data.length);
        }
        // With -1, no Le is written. In extended form Le takes two more bytes, so a case 2 command
        // with Le 300 ends 00 01 2C, and one with Le 65536 ends 00 00 00.
        if (le >= 0) {
            if (extended) {
                out.write((le >> 8) & 0xFF);
            }
            out.write(le & 0xFF);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return Hex.encode(getBytes(), " ");
    }
}
