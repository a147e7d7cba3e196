package jp.co.obnodex.libjeid;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * BAC (Basic Access Control)で用いる共有鍵の基底クラス
 */
abstract class BACKey {
    /**
     * Seedの取得
     *
     * @return Kseed
     * @throws NoSuchAlgorithmException アルゴリズムが見つからない場合
     * @throws NoSuchProviderException プロバイダーが見つからない場合
     */
    abstract byte[] getKseed() throws NoSuchAlgorithmException,
            NoSuchProviderException;

    /**
     * 暗号鍵の取得
     *
     * @return 暗号鍵Kenc
     * @throws NoSuchAlgorithmException アルゴリズムが見つからない場合
     * @throws NoSuchProviderException プロバイダーが見つからない場合
     */
    abstract byte[] getKenc() throws NoSuchAlgorithmException,
            NoSuchProviderException;

    /**
     * MAC鍵の取得
     *
     * @return MAC鍵Kmac
     * @throws NoSuchAlgorithmException アルゴリズムが見つからない場合
     * @throws NoSuchProviderException プロバイダーが見つからない場合
     */
    abstract byte[] getKmac() throws NoSuchAlgorithmException,
            NoSuchProviderException;
}
