package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;

/**
 * Application service of the appeal resolution bills (caqm_appealresobill): one per appeal.
 */
public class AppealResoApplicationService {

    private final HRBaseServiceHelper resoHelper = new HRBaseServiceHelper("caqm_appealresobill");

    /** One appeal resolution bill by id, or null. */
    public DynamicObject queryOneById(String fields, Object id) {
        return resoHelper.queryOne(fields, DynamicObject.toLong(id));
    }

    /**
     * The resolution of an appeal (cerappeal), or null.
     */
    public DynamicObject queryResoByAppealId(String fields, Long appealId) {
        return resoHelper.queryOne(fields, new QFilter[] {new QFilter("cerappeal.id", "=", appealId)});
    }

    /**
     * The appeal resolutions of the applications, oldest first.
     */
    public DynamicObject[] queryDataByApplyIds(String fields, List<Long> applyIds) {
        return resoHelper.query(fields, new QFilter[] {new QFilter("cerapply.id", "in", applyIds)}, "id asc")
            .toArray(new DynamicObject[0]);
    }

    /**
     * Whether the resolution is decided (so that its detail can be viewed).
     */
    public boolean getAppResoDetailLabelVisible(DynamicObject resoBill) {
        return AppealResoStatusEnum.RESOLUTION_DONE.getNumber().equals(resoBill.getString("appealresostatus"));
    }

    /** Whether the appeal (cerappeal) has a resolution that is decided (so that its detail can be viewed). */
    public boolean getAppResoDetailLabelVisible(long appealId) {
        return resoHelper.isExists(new QFilter[] {new QFilter("cerappeal.id", "=", appealId),
            new QFilter("appealresostatus", "=", AppealResoStatusEnum.RESOLUTION_DONE.getNumber())});
    }
}
