// Stand-in for the host platform's bill reference field editor (a reference to another bill).
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
}
