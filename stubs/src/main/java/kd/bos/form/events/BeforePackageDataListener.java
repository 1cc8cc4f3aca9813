// Stand-in for the host platform's listener of a list page before it is shown.
package kd.bos.form.events;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
