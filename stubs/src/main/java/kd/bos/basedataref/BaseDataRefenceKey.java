// Stand-in for the host platform's reference of one record to a base-data record.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;
    private final Object refPkValue;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey, Object refPkValue) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
        this.refPkValue = refPkValue;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
