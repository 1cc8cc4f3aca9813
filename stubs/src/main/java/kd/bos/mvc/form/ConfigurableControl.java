// Part of the host stand-in: a control that reads extra settings from its metadata entry.
package kd.bos.mvc.form;

import java.util.Map;

public interface ConfigurableControl {
    void configure(Map<?, ?> spec);
}
