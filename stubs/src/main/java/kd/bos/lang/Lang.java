// Stand-in of the platform's language setting, not the platform: one language, zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return zh_CN;
    }
}
