// Stand-in of the HR base layer's plug-in base, not the HR base layer.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
