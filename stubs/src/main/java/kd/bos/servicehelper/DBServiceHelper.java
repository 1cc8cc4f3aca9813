// Stand-in for the host platform's database service: new global ids.
package kd.bos.servicehelper;

import host.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
