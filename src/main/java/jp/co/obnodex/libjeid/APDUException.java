package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.util.Locale;

/**
 * APDUに関するException
 */
class APDUException extends IOException {

    /**
     * ResponseAPDUクラスのインスタンス
     */
    private ResponseAPDU res;

    /**
     * CommandAPDUクラスのインスタンス
     */
    private CommandAPDU cmd;

    /**
     * コンストラクタ
     *
     * @param msg エラーメッセージ
     * @param res レスポンス
     */
    protected APDUException(final String msg,
			    final ResponseAPDU res) {
	// Leaves cmd null, which makes getMessage omit the CMD part.
	super(msg);
	this.res = res;
    }

    /**
     * コンストラクタ
     *
     * @param msg エラーメッセージ
     * @param res レスポンス
     * @param cmd コマンド
     */
    protected APDUException(final String msg,
			    final ResponseAPDU res,
			    final CommandAPDU cmd) {
	super(msg);
	this.res = res;
	this.cmd = cmd;
    }

    /**
     * エラーメッセージを取得する
     *
     * @return エラーメッセージ
     */
    @Override
    public String getMessage() {
	// The response is always appended, so res must be non-null. The CMD part appears only when the
	// three-argument constructor supplied a command.
	if (cmd != null) {
	    return String.format(Locale.US, "%s: %s CMD=%s",
				 super.getMessage(), res.toString(),
				 cmd.toString());
	} else {
	    return String.format(Locale.US, "%s: %s",
				 super.getMessage(), res.toString());
	}
    }

    /**
     * レスポンスを取得する
     *
     * @return ResponseAPDU
     */
    protected ResponseAPDU getResponseAPDU() {
	return this.res;
    }

    /**
     * ステータスコードを取得する
     *
     * @return ステータスコード
     */
    protected int getSw() {
	// Reads the status word from the stored response, so this also needs a non-null response.
	return getResponseAPDU().getSw();
    }

    /**
     * コマンドを取得する
     *
     * @return CommandAPDU
     */
    protected CommandAPDU getCommandAPDU() {
	return this.cmd;
    }
}
