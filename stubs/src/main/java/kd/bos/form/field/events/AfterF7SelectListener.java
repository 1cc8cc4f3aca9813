// Stand-in for the host platform's after-look-up listener of a reference field.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
