package jp.co.obnodex.libjeid;

/**
 * 在留カードのSMで送るREAD BINARYを表現するクラスです。
 *
 * The expected length moves into DO'96' of the data and the class byte gets the SM bit, so
 * 00 B0 P1 P2 Le becomes 08 B0 P1 P2 04 96 02 Le(2 bytes) 00.
 */
class RCCommandAPDU extends CommandAPDU {

    public RCCommandAPDU(final CommandAPDU cmd) {
        super(cmd.getCla() | 0x08, cmd.getIns(), cmd.getP1(), cmd.getP2(),
              new byte[] { (byte) 0x96, 0x02,
                           (byte) (cmd.getLe() >> 8), (byte) cmd.getLe() },
              256);
    }
}
