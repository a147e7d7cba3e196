/*
 * Maps each of the three environment names in RCSTransportKey.ENVIRONMENTS to a masked,
 * Base64-encoded public key. These values are read through RCSTransportKey.get().
 */
package jp.co.obnodex.libjeid;

import java.util.HashMap;

/**
 * RCS 転送セッション用公開鍵
 */
class RCSTransportKeys {
  /** 転送セッション用公開鍵 */
  protected static HashMap<String, String> keys
          = new HashMap<String, String>() {
      {
        // The XOR mask seeded by the decoded length undoes itself, so a new key must be masked the
        // same way before it is encoded. Any name not put here makes get() return null.
        put("main", "G85YwAdlQ1cpwrkceO1cl9o5iVFlWXrOg7YgAD1SjAeLkXDXA6TRITr8nQWbPaSdHP4v0pHRu6QXNqGvcPT2CPekbcwNgN8Kj8MopbAcbVI4MVECt/6/ZXrjE0r/QwrdJGNUtq5SwvszdGmT4d7VUB/ycIWO+rkl77mH3BUaAV+ES9QMaohGeWF6kJIMC9clLKDcFuBvgtfyj9nDgn+7cwyojZAHMVmw+uROx+3V5hJYiRDNWcZRTn739SV6R42NkYNil/68gCgEYX7xsYwmVmVIWm6zqt+ZPCguJsqFk8s7HFM4r29yrajDA+WtnvqNc+qh4lRg/4dBY7z1THa+xRBwN2tSWlxPc8FxP3AQ1qUuKh9xkIG8JD/r1gaMn4SGyC66w5dJ");
        put("test", "G85YwAdlQ1cpwrkceO1cl9o5iVFlWXrOg7YgAD1SjAeLhkJuhm42fPaQIUWeyJyDX9elFG+C6+4uiTQ9BKWYfxDAXjfNbqR96IfbJ6diU3wQff+UhtwkuEYTG1cMxRnYMDJquslHrauLJzsrSP57FkequQQpsH+Y4v19BSnI0kyrmCA327EMGR9tCKQI6yFPbTFASnvyKoDsNoF/0hE+ESUpkQ5JBccAErogrJLDyfsyid8oKS9bNB+OPHUXFr+L8/PDB1C/ip0QEdidO9Q1Cz3Gro0IcdWzsNtCoEzZEl4jkECTjp1mbLmzf9WjowaiSAn4wT56C8W5V7fg7TWY+bo9Lmik1DiOxdSq9t3AW5w85yN1mpvWMj26Iu2Xigorsi66w5dJ");
        put("dev", "G85YwAdlQ1cpwrkceO1cl9o5iVFlWXrOg7YgAD1SjAeLjSes4//c4VEdaelwYPN2qbzvp3qVhi8yaKUkw+2gWG/wlUOp2z+KvS7mqKoZqpHZBylgj5uRoIAx+3S6kwenWbLGrpUISziJOZgUCFKbV7tppNwhQ2WvUa/IKWnWTRopsolUS9EfW5lxB8A3S2PHRXIVJ7SN24fI7zZNhox/mRtgTudVUv9JKXwmgAFkTJydR6R+NCMMtPrx7PB3o4sbrouReofGI6Jq/ixezniRKP8cI+RBDWvvhGY/6QH1PWZLWhopq8SihX5JufUbj4PYVYKWwWfoc7jCczC1UuJh9p9Ke9xJ6qULoSuatoxwNdc13bFvzcJife1Wq7gk4deqei66w5dJ");
      }
    };
}
