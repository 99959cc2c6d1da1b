/*
 * Subclass of the Nutz Cnd whose two factories, create and NEW, each return a new empty condition.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

public class CndPlus extends Cnd {
    private static final long serialVersionUID = 1L;

    public static CndPlus create() {
        return new CndPlus();
    }

    public static CndPlus NEW() {
        return new CndPlus();
    }
}
