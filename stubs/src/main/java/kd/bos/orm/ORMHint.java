/* Stand-in for the platform's ORMHint: query options; the language multi-language texts are read in. */
package kd.bos.orm;

import kd.bos.lang.Lang;

public class ORMHint {

    private Lang lang;

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
