// Part of the host stand-in, not the platform: the view of a bill.
package host;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;

public class HostBillView extends HostView implements IBillView {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    HostBillView(FormHost host) {
        super(host);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}
