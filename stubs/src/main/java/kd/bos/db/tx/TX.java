// Stand-in of the platform, not the platform: transactions (the in-memory store has none to open).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
