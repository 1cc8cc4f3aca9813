// Stand-in for the host platform's organisation field editor.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
