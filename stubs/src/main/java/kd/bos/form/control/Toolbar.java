// Stand-in for the host platform's toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
}
