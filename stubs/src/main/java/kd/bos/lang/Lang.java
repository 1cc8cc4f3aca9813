// Stand-in for the host platform's language of the session; its name is the key of multi-language texts.
package kd.bos.lang;

import kd.bos.dataentity.entity.LocaleString;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The session's language: the language the stand-in's multi-language texts are kept in. */
    public static Lang get() {
        return valueOf(LocaleString.DEFAULT_LANG);
    }
}
