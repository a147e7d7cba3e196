/*
 * Converts codes read from a residence card into Japanese display strings: nationality and region
 * names, permission type names, residence status names with an optional period, and stay period
 * texts. Three flat key/value arrays are turned into HashMaps once, when the class is initialized,
 * and the public static methods trim their input and look it up in those maps. residenceStatusName
 * and stayPeriodName also parse ASCII digit periods and render the numbers as fullwidth digits
 * through appendFullwidth. The public methods return null for null, unknown or malformed input
 * instead of throwing, and the class holds no per-instance state.
 */
package jp.co.obnodex.libjeid.rc2;

import java.util.HashMap;
import java.util.Map;

/**
 * 在留カード関連のコード情報(国籍名・在留資格など)からの日本語文字列への変換ユーティリティ。
 */
public class RC2Code {

    /**
     * Fullwidth digits are contiguous in Unicode, so adding a value from 0 to 9 to this base gives
     * the matching fullwidth digit.
     */
    private static final char FULLWIDTH_ZERO = '０';

    // 国籍コード表: {国籍・地域コード, 国籍・地域名}
    private static final String[] NATIONALITY_TABLE = {
        "AFG", "アフガニスタン",
        "AGO", "アンゴラ",
        "ALB", "アルバニア",
        "AND", "アンドラ",
        "ARE", "アラブ首長国連邦",
        "ARG", "アルゼンチン",
        "ARM", "アルメニア",
        "ATG", "アンティグア・バーブーダ",
        "AUS", "オーストラリア",
        "AUT", "オーストリア",
        "AZE", "アゼルバイジャン",
        "BDI", "ブルンジ",
        "BEL", "ベルギー",
        "BEN", "ベナン",
        "BFA", "ブルキナファソ",
        "BGD", "バングラデシュ",
        "BGR", "ブルガリア",
        "BHR", "バーレーン",
        "BHS", "バハマ",
        "BIH", "ボスニア・ヘルツェゴビナ",
        "BLR", "ベラルーシ",
        "BLZ", "ベリーズ",
        "BOL", "ボリビア",
        "BRA", "ブラジル",
        "BRB", "バルバドス",
        "BRN", "ブルネイ",
        "BTN", "ブータン",
        "BWA", "ボツワナ",
        "CAF", "中央アフリカ",
        "CAN", "カナダ",
        "CHE", "スイス",
        "CHL", "チリ",
        "CHN", "中国",
        "CIV", "コートジボワール",
        "CMR", "カメルーン",
        "COD", "コンゴ民主共和国",
        "COG", "コンゴ共和国",
        "COL", "コロンビア",
        "COM", "コモロ",
        "CPV", "カーボベルデ",
        "CRI", "コスタリカ",
        "CUB", "キューバ",
        "CYP", "キプロス",
        "CZE", "チェコ",
        "DEU", "ドイツ",
        "DJI", "ジブチ",
        "DMA", "ドミニカ",
        "DNK", "デンマーク",
        "DOM", "ドミニカ共和国",
        "DZA", "アルジェリア",
        "ECU", "エクアドル",
        "EGY", "エジプト",
        "ERI", "エリトリア",
        "ESP", "スペイン",
        "EST", "エストニア",
        "ETH", "エチオピア",
        "FIN", "フィンランド",
        "FJI", "フィジー",
        "FRA", "フランス",
        "FSM", "ミクロネシア",
        "GAB", "ガボン",
        "GBD", "英国",
        "GBN", "英国",
        "GBO", "英国",
        "GBP", "英国",
        "GBR", "英国",
        "GBS", "英国",
        "GEO", "ジョージア",
        "GHA", "ガーナ",
        "GIN", "ギニア",
        "GMB", "ガンビア",
        "GNB", "ギニアビサウ",
        "GNQ", "赤道ギニア",
        "GRC", "ギリシャ",
        "GRD", "グレナダ",
        "GTM", "グアテマラ",
        "GUY", "ガイアナ",
        "HKG", "中国",
        "HND", "ホンジュラス",
        "HRV", "クロアチア",
        "HTI", "ハイチ",
        "HUN", "ハンガリー",
        "IDN", "インドネシア",
        "IND", "インド",
        "IRL", "アイルランド",
        "IRN", "イラン",
        "IRQ", "イラク",
        "ISL", "アイスランド",
        "ISR", "イスラエル",
        "ITA", "イタリア",
        "JAM", "ジャマイカ",
        "JOR", "ヨルダン",
        "KAZ", "カザフスタン",
        "KEN", "ケニア",
        "KGZ", "キルギス",
        "KHM", "カンボジア",
        "KIR", "キリバス",
        "KNA", "セントクリストファー・ネービス",
        "KOR", "韓国",
        "KWT", "クウェート",
        "LAO", "ラオス",
        "LBN", "レバノン",
        "LBR", "リベリア",
        "LBY", "リビア",
        "LCA", "セントルシア",
        "LIE", "リヒテンシュタイン",
        "LKA", "スリランカ",
        "LSO", "レソト",
        "LTU", "リトアニア",
        "LUX", "ルクセンブルク",
        "LVA", "ラトビア",
        "MAC", "中国",
        "MAR", "モロッコ",
        "MCO", "モナコ",
        "MDA", "モルドバ",
        "MDG", "マダガスカル",
        "MDV", "モルディブ",
        "MEX", "メキシコ",
        "MHL", "マーシャル",
        "MKD", "北マケドニア",
        "MLI", "マリ",
        "MLT", "マルタ",
        "MMR", "ミャンマー",
        "MNE", "モンテネグロ",
        "MNG", "モンゴル",
        "MNP", "無国籍",
        "MOZ", "モザンビーク",
        "MRT", "モーリタニア",
        "MUS", "モーリシャス",
        "MWI", "マラウイ",
        "MYS", "マレーシア",
        "NAM", "ナミビア",
        "NCL", "フランス",
        "NER", "ニジェール",
        "NGA", "ナイジェリア",
        "NIC", "ニカラグア",
        "NLD", "オランダ",
        "NOR", "ノルウェー",
        "NPL", "ネパール",
        "NRU", "ナウル",
        "NZL", "ニュージーランド",
        "OMN", "オマーン",
        "PAK", "パキスタン",
        "PAN", "パナマ",
        "PER", "ペルー",
        "PHL", "フィリピン",
        "PLW", "パラオ",
        "PNG", "パプアニューギニア",
        "POL", "ポーランド",
        "PRK", "朝鮮",
        "PRT", "ポルトガル",
        "PRY", "パラグアイ",
        "PSE", "パレスチナ",
        "QAT", "カタール",
        "RKS", "コソボ",
        "ROM", "ルーマニア",
        "ROU", "ルーマニア",
        "RUS", "ロシア",
        "RWA", "ルワンダ",
        "SAR", "中国",
        "SAU", "サウジアラビア",
        "SCG", "セルビア",
        "SDN", "スーダン",
        "SEN", "セネガル",
        "SFY", "セルビア・モンテネグロ",
        "SGP", "シンガポール",
        "SLB", "ソロモン",
        "SLE", "シエラレオネ",
        "SLV", "エルサルバドル",
        "SMR", "サンマリノ",
        "SOM", "ソマリア",
        "SRB", "セルビア",
        "SSD", "南スーダン共和国",
        "STP", "サントメ・プリンシペ",
        "SUR", "スリナム",
        "SVK", "スロバキア",
        "SVN", "スロベニア",
        "SWE", "スウェーデン",
        "SWZ", "エスワティニ",
        "SYC", "セーシェル",
        "SYR", "シリア",
        "TCD", "チャド",
        "TGO", "トーゴ",
        "THA", "タイ",
        "TJK", "タジキスタン",
        "TKM", "トルクメニスタン",
        "TMP", "東ティモール",
        "TON", "トンガ",
        "TTO", "トリニダード・トバゴ",
        "TUN", "チュニジア",
        "TUR", "トルコ",
        "TUV", "ツバル",
        "TWN", "台湾",
        "TZA", "タンザニア",
        "UGA", "ウガンダ",
        "UKR", "ウクライナ",
        "URY", "ウルグアイ",
        "USA", "米国",
        "UZB", "ウズベキスタン",
        "VAT", "バチカン",
        "VCT", "セントビンセント",
        "VEN", "ベネズエラ",
        "VNM", "ベトナム",
        "VUT", "バヌアツ",
        "WSM", "サモア",
        "XAA", "中国",
        "XAD", "英国",
        "XAE", "朝鮮",
        "XAH", "イエメン",
        "XAI", "フランス",
        "XCA", "無国籍",
        "XDA", "無国籍",
        "XDC", "無国籍",
        "XDD", "無国籍",
        "XDE", "無国籍",
        "XDF", "無国籍",
        "XDG", "無国籍",
        "XDH", "無国籍",
        "XDI", "無国籍",
        "XDJ", "無国籍",
        "XDK", "無国籍",
        "XDL", "無国籍",
        "XDM", "無国籍",
        "XDN", "無国籍",
        "XDO", "無国籍",
        "XDP", "無国籍",
        "XDQ", "無国籍",
        "XDR", "無国籍",
        "XDS", "無国籍",
        "XDT", "無国籍",
        "XDU", "無国籍",
        "XDV", "無国籍",
        "XDW", "無国籍",
        "XDX", "無国籍",
        "XDY", "無国籍",
        "XDZ", "無国籍",
        "XEA", "無国籍",
        "XEB", "無国籍",
        "XEC", "無国籍",
        "XED", "無国籍",
        "XEE", "無国籍",
        "XEF", "無国籍",
        "XXI", "ミクロネシア",
        "XXP", "パレスチナ",
        "XXW", "モンテネグロ",
        "XXY", "セルビア・モンテネグロ",
        "XZX", "無国籍",
        "XZY", "無国籍",
        "XZZ", "無国籍",
        "YEM", "イエメン",
        "ZAF", "南アフリカ共和国",
        "ZAR", "コンゴ民主共和国",
        "ZMB", "ザンビア",
        "ZWE", "ジンバブエ",
    };

    // 許可種類コード表: {許可種類コード, 許可種類名}
    private static final String[] PERMISSION_TYPE_TABLE = {
        "A0", "上陸許可",
        "AJ", "上陸許可（法務大臣）",
        "AK", "上陸許可（入国審査官）",
        "AL", "上陸許可（特別審理官）",
        "B0", "在留資格取得許可",
        "B1", "在留資格取得許可（札幌出入国在留管理局長）",
        "B2", "在留資格取得許可（仙台出入国在留管理局長）",
        "B3", "在留資格取得許可（東京出入国在留管理局長）",
        "B4", "在留資格取得許可（名古屋出入国在留管理局長）",
        "B5", "在留資格取得許可（大阪出入国在留管理局長）",
        "B6", "在留資格取得許可（高松出入国在留管理局長）",
        "B7", "在留資格取得許可（広島出入国在留管理局長）",
        "B8", "在留資格取得許可（福岡出入国在留管理局長）",
        "BA", "在留資格取得許可（札幌入国管理局長）",
        "BB", "在留資格取得許可（仙台入国管理局長）",
        "BC", "在留資格取得許可（東京入国管理局長）",
        "BD", "在留資格取得許可（名古屋入国管理局長）",
        "BE", "在留資格取得許可（大阪入国管理局長）",
        "BF", "在留資格取得許可（高松入国管理局長）",
        "BG", "在留資格取得許可（広島入国管理局長）",
        "BH", "在留資格取得許可（福岡入国管理局長）",
        "C0", "在留資格変更許可",
        "C1", "在留資格変更許可（札幌出入国在留管理局長）",
        "C2", "在留資格変更許可（仙台出入国在留管理局長）",
        "C3", "在留資格変更許可（東京出入国在留管理局長）",
        "C4", "在留資格変更許可（名古屋出入国在留管理局長）",
        "C5", "在留資格変更許可（大阪出入国在留管理局長）",
        "C6", "在留資格変更許可（高松出入国在留管理局長）",
        "C7", "在留資格変更許可（広島出入国在留管理局長）",
        "C8", "在留資格変更許可（福岡出入国在留管理局長）",
        "CA", "在留資格変更許可（札幌入国管理局長）",
        "CB", "在留資格変更許可（仙台入国管理局長）",
        "CC", "在留資格変更許可（東京入国管理局長）",
        "CD", "在留資格変更許可（名古屋入国管理局長）",
        "CE", "在留資格変更許可（大阪入国管理局長）",
        "CF", "在留資格変更許可（高松入国管理局長）",
        "CG", "在留資格変更許可（広島入国管理局長）",
        "CH", "在留資格変更許可（福岡入国管理局長）",
        "D0", "在留期間更新許可",
        "D1", "在留期間更新許可（札幌出入国在留管理局長）",
        "D2", "在留期間更新許可（仙台出入国在留管理局長）",
        "D3", "在留期間更新許可（東京出入国在留管理局長）",
        "D4", "在留期間更新許可（名古屋出入国在留管理局長）",
        "D5", "在留期間更新許可（大阪出入国在留管理局長）",
        "D6", "在留期間更新許可（高松出入国在留管理局長）",
        "D7", "在留期間更新許可（広島出入国在留管理局長）",
        "D8", "在留期間更新許可（福岡出入国在留管理局長）",
        "DA", "在留期間更新許可（札幌入国管理局長）",
        "DB", "在留期間更新許可（仙台入国管理局長）",
        "DC", "在留期間更新許可（東京入国管理局長）",
        "DD", "在留期間更新許可（名古屋入国管理局長）",
        "DE", "在留期間更新許可（大阪入国管理局長）",
        "DF", "在留期間更新許可（高松入国管理局長）",
        "DG", "在留期間更新許可（広島入国管理局長）",
        "DH", "在留期間更新許可（福岡入国管理局長）",
        "E0", "在留特別許可",
        "E1", "在留特別許可（札幌出入国在留管理局長）",
        "E2", "在留特別許可（仙台出入国在留管理局長）",
        "E3", "在留特別許可（東京出入国在留管理局長）",
        "E4", "在留特別許可（名古屋出入国在留管理局長）",
        "E5", "在留特別許可（大阪出入国在留管理局長）",
        "E6", "在留特別許可（高松出入国在留管理局長）",
        "E7", "在留特別許可（広島出入国在留管理局長）",
        "E8", "在留特別許可（福岡出入国在留管理局長）",
        "EA", "在留特別許可（札幌入国管理局長）",
        "EB", "在留特別許可（仙台入国管理局長）",
        "EC", "在留特別許可（東京入国管理局長）",
        "ED", "在留特別許可（名古屋入国管理局長）",
        "EE", "在留特別許可（大阪入国管理局長）",
        "EF", "在留特別許可（高松入国管理局長）",
        "EG", "在留特別許可（広島入国管理局長）",
        "EH", "在留特別許可（福岡入国管理局長）",
        "EJ", "在留特別許可（法務大臣）",
        "EM", "在留特別許可（出入国在留管理庁長官）",
        "F0", "永住許可",
        "F1", "永住許可（札幌出入国在留管理局長）",
        "F2", "永住許可（仙台出入国在留管理局長）",
        "F3", "永住許可（東京出入国在留管理局長）",
        "F4", "永住許可（名古屋出入国在留管理局長）",
        "F5", "永住許可（大阪出入国在留管理局長）",
        "F6", "永住許可（高松出入国在留管理局長）",
        "F7", "永住許可（広島出入国在留管理局長）",
        "F8", "永住許可（福岡出入国在留管理局長）",
        "FJ", "永住許可（法務大臣）",
        "FM", "永住許可（出入国在留管理庁長官）",
    };

    // 在留資格コード表: {在留資格(3桁コード), 在留資格名}
    // 資格コードは3桁コードの後ろに期間(年2桁・月2桁・日3桁)が付く場合が
    // あるため、3桁コードで引き当てる。
    private static final String[] RESIDENCE_STATUS_BASE_TABLE = {
        "T03", "教授",
        "T04", "芸術",
        "T05", "宗教",
        "T06", "報道",
        "T12", "法律・会計",
        "T13", "医療",
        "T14", "研究",
        "T15", "教育",
        "T18", "企業内転勤",
        "T19", "興行",
        "T20", "技能",
        "T21", "技能実習１号イ",
        "T22", "技能実習１号ロ",
        "T23", "技能実習２号イ",
        "T24", "技能実習２号ロ",
        "T25", "経営・管理",
        "T26", "技術・人文・国際",
        "T27", "技能実習３号イ",
        "T28", "技能実習３号ロ",
        "T29", "介護",
        "T31", "文化活動",
        "T41", "留学",
        "T43", "研修",
        "T44", "家族滞在",
        "T51", "特定活動",
        "T60", "特別永住者",
        "T61", "日本人配偶者",
        "T62", "永住者配偶者",
        "T63", "定住者",
        "T71", "特定技能１号",
        "T72", "特定技能２号",
        "T81", "高度専門職１号イ",
        "T82", "高度専門職１号ロ",
        "T83", "高度専門職１号ハ",
        "T90", "高度専門職２号",
        "X14", "永住者",
    };

    /**
     * Static fields are initialized in textual order, so these maps must stay below the arrays
     * they read. Placed above them, toMap would receive null and class initialization would fail.
     * Several codes share one name; for example, GBD, GBR and XAD all map to 英国.
     */
    private static final Map<String, String> NATIONALITY =
        toMap(NATIONALITY_TABLE);

    private static final Map<String, String> PERMISSION_TYPE =
        toMap(PERMISSION_TYPE_TABLE);

    /**
     * The keys are only the three-character status codes, so residenceStatusName must cut the
     * period off the input before it looks a code up.
     */
    private static final Map<String, String> RESIDENCE_STATUS_BASE =
        toMap(RESIDENCE_STATUS_BASE_TABLE);

    /**
     * Reads the table as alternating key and value entries, so its length must be even, or the
     * last key's value index runs past the end. If a key appears twice, the later pair overwrites
     * the earlier one.
     */
    private static Map<String, String> toMap(String[] table) {
        // The requested capacity is twice the number of entries, which keeps the map under its
        // load factor so it does not rehash while being filled.
        final Map<String, String> map = new HashMap<String, String>(table.length);
        for (int i = 0; i < table.length; i += 2) {
            map.put(table[i], table[i + 1]);
        }
        return map;
    }

    /**
     * Keeps the class static-only, because its shared state is the three maps, which are fixed at
     * class initialization.
     */
    private RC2Code() {
    }

    /**
     * 国籍・地域コードから国籍・地域名を返す。
     *
     * @param code 国籍・地域コード(3桁)
     * @return 国籍・地域名。該当なしの場合は null
     */
    public static String nationalityName(final String code) {
        if (code == null) {
            return null;
        }
        // Trimming lets padded input such as " USA " still find 米国. The lookup is case-sensitive,
        // so "usa" returns null.
        return NATIONALITY.get(code.trim());
    }

    /**
     * 許可種類コードから許可種類名を返す。
     *
     * @param code 許可種類コード(2桁)
     * @return 許可種類名。該当なしの場合は null
     */
    public static String permissionTypeName(final String code) {
        if (code == null) {
            return null;
        }
        // The same trim-then-lookup rule as for nationality applies; for example, "C3" returns the
        // change-of-status permission from the Tokyo bureau director.
        return PERMISSION_TYPE.get(code.trim());
    }

    /**
     * 在留資格コード(3桁コード＋期間)から在留資格名を返す。
     *
     * <p>
     * 資格コードは3桁の在留資格コードの後ろに期間(年2桁・月2桁・日3桁)が
     * 付く場合があるため、3桁コードで日本語名に変換し、期間は全角数字で
     * 付記する。
     * </p>
     *
     * @param code 在留資格コード
     * @return 在留資格名。該当なしの場合や形式が不正な場合は null
     */
    public static String residenceStatusName(final String code) {
        if (code == null) {
            return null;
        }
        // The whole input is trimmed first, so leading spaces do not shift the three-character
        // code out of position.
        final String s = code.trim();
        // An input with fewer than three characters cannot contain a status code, and returning
        // here also keeps substring(0, 3) from throwing.
        if (s.length() < 3) {
            return null;
        }
        // Only the first three characters are looked up; for example, "T410103000" uses "T41",
        // which gives 留学.
        final String name = RESIDENCE_STATUS_BASE.get(s.substring(0, 3));
        if (name == null) {
            return null;
        }
        // The remainder is trimmed again, which tolerates spaces between the code and its period.
        // A bare code with no period returns just the name.
        final String rest = s.substring(3).trim();
        if (rest.length() == 0) {
            return name;
        }
        // The period must be exactly seven characters: two for years, two for months and three for
        // days.
        if (rest.length() != 7) {
            return null;
        }
        // Only ASCII 0 to 9 are accepted. Integer.parseInt would also take a leading '+' or '-',
        // and this check rejects those before parsing.
        for (int i = 0; i < 7; i++) {
            final char c = rest.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        // Worked example: for "T41 0103000" the remainder is "0103000", so year is 1, month is 3
        // and day is 0.
        final int year = Integer.parseInt(rest.substring(0, 2));
        final int month = Integer.parseInt(rest.substring(2, 4));
        final int day = Integer.parseInt(rest.substring(4, 7));
        final StringBuilder period = new StringBuilder();
        // Zero parts are left out, so the example above becomes "１年３月", and a remainder of
        // "0000090" becomes just "９０日".
        if (year > 0) {
            appendFullwidth(period, year).append('年');
        }
        if (month > 0) {
            appendFullwidth(period, month).append('月');
        }
        if (day > 0) {
            appendFullwidth(period, day).append('日');
        }
        if (period.length() == 0) {
            // 年月日がすべて0の場合は在留資格名のみを返す
            return name;
        }
        // The period is wrapped in fullwidth parentheses after the name, giving "留学（１年３月）" for the
        // example above.
        return name + '（' + period + '）';
    }

    /**
     * 在留期間のコード("0000"・4桁の"YYMM"・3桁の"DDD")の日本語名を返す。
     *
     * @param code 在留期間のコード
     * @return 日本語名。"0000"は"無期限"、4桁の"YYMM"は"Y年M月"形式
     *         (年・月が0のものは省略)、3桁の"DDD"は"D日"形式。解析できない場合は
     *         null
     */
    public static String stayPeriodName(final String code) {
        if (code == null) {
            return null;
        }
        // Every character must be an ASCII digit. An empty string passes this loop and is rejected
        // later because its length is neither 4 nor 3.
        final String s = code.trim();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        final StringBuilder period = new StringBuilder();
        // The length alone picks the format: four digits are read as YYMM and three as a day
        // count.
        if (s.length() == 4) {
            // "0000" is checked before parsing because it means an unlimited period, not an empty
            // one.
            if ("0000".equals(s)) {
                return "無期限";
            }
            // For example, "0106" gives year 1 and month 6, which becomes "１年６月", and "0300"
            // becomes "３年".
            final int year = Integer.parseInt(s.substring(0, 2));
            final int month = Integer.parseInt(s.substring(2, 4));
            if (year > 0) {
                appendFullwidth(period, year).append('年');
            }
            if (month > 0) {
                appendFullwidth(period, month).append('月');
            }
        } else if (s.length() == 3) {
            // The three digits are parsed as a single number, so leading zeros drop: "090" becomes
            // "９０日". Unlike the day part in residenceStatusName, zero is not skipped, so "000"
            // yields "０日".
            appendFullwidth(period, Integer.parseInt(s)).append('日');
        } else {
            return null;
        }
        return period.length() == 0 ? null : period.toString();
    }

    /**
     * int値を全角数字としてbufに追記する。
     *
     * @param buf 追記先
     * @param value int値(0以上)
     * @return buf
     */
    private static StringBuilder appendFullwidth(
        final StringBuilder buf, final int value) {
        // Integer.toString adds no leading zeros, so 5 is written as "５", not "０５". Callers pass
        // only values parsed from digit strings, which keeps the value non-negative as this method
        // requires.
        final String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); i++) {
            // Each ASCII digit's offset from '0' is added to the fullwidth zero; for example, '9'
            // becomes '９'. The buffer is returned so that callers can chain the unit character.
            buf.append((char) (FULLWIDTH_ZERO + (digits.charAt(i) - '0')));
        }
        return buf;
    }
}
