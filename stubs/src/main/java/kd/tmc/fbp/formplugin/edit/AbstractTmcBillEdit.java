// Stand-in for the treasury library's bill edit plug-in base.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
