// Stand-in for the host platform's value of a multi-language field inside a DynamicObject.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }
}
