// Stand-in for the host platform's database service: new global ids.
package kd.bos.servicehelper;

import host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
