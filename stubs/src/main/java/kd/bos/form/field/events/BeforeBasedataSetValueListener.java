// Stand-in for the host platform's listener before look-up picks reach a reference field.
package kd.bos.form.field.events;

public interface BeforeBasedataSetValueListener {
    void beforeBasedataSetValue(BeforeBasedataSetValueEvent event);
}
