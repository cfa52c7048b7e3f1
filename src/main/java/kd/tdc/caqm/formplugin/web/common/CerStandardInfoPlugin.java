/*
 * Prefills a certification standard and its level from the caller's custom parameters when a new
 * record is created, limits the level picker to the ranks named in that standard's requirement
 * entries, and shows the standard-and-level rank configuration view in a container on create and
 * whenever the level changes. The page cache links the steps: afterCreateNewData stores the rank
 * ids under "qualirankids" for beforeF7Select to read, and both afterCreateNewData and
 * propertyChanged store the current level id under "levelId". If the picker opens without cached
 * rank ids, its filter falls back to id equal to 0.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.domain.DomainServiceFactory;
import kd.tdc.caqm.bussiness.domain.qualification.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.domain.qualification.RankSchemeDomainService;

public class CerStandardInfoPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String STAND = "stand";
    private static final String STAND_LEVEL = "standlevel";
    private static final String RANK_SCHEME = "rankscheme";
    private static final RankSchemeDomainService RANKSCHEME_SERVICE = DomainServiceFactory.getService(RankSchemeDomainService.class);
    private final QualificationApplicationService QUALSTAND_SERVICE = ServiceFactory
            .getService(QualificationApplicationService.class);
    private static final QualiStandardDomainService QUALI_SERVICE = DomainServiceFactory
            .getService(QualiStandardDomainService.class);
    private static final String[] ENTRY_FIELDS = {"item", "itemlevel"};
    private final QualificationApplicationService qualificationApplicationService = ServiceFactory
            .getService(QualificationApplicationService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the level field is what makes beforeF7Select run when its
        // picker opens.
        BasedataEdit standLevel = this.getControl(STAND_LEVEL);
        standLevel.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // 设置资格标准
        if (customParams.get("standId") != null) {
            this.getModel().setValue(STAND, customParams.get("standId"));
            // Reads the id back from the basedata object that setValue resolved, rather than from
            // the raw parameter.
            Long standId = this.getModel().getDataEntity().getDynamicObject(STAND).getLong("id");
            // 获取资格标准
            DynamicObject standObj = QUALSTAND_SERVICE.quaryQualiById(standId);
            if (standObj == null) {
                return;
            }
            // The cerlevel parameter must be a Long or absent; a caller-supplied level is set and
            // locked below, while an absent one is taken from the standard's first matching rank.
            Long levelObjId = (Long) customParams.get("cerlevel");
            // 设置资格等级
            if (levelObjId == null) {
                // 查询分录
                DynamicObjectCollection qualirequireentity = standObj.getDynamicObjectCollection("qualirequireentity");
                if (HRCollUtil.isEmpty(qualirequireentity)) {
                    return;
                }
                // One id per requirement entry, in entry order; duplicates are kept.
                List<Long> qualirankids = qualirequireentity.stream()
                        .map(d -> d.getLong("qualirankinfoid"))
                        .collect(Collectors.toList());
                // Cached as Base64 only on this branch; when the caller fixes the level, the
                // picker is disabled and no list is stored.
                getPageCache().put("qualirankids", SerializationUtils.serializeToBase64(qualirankids));
                // 查询分录中等级
                DynamicObjectCollection qualiranks = RANKSCHEME_SERVICE.queryEntryByEntryIds("id", qualirankids);
                if (HRCollUtil.isNotEmpty(qualiranks)) {
                    // The first returned rank becomes the default level; when the query returns
                    // nothing, the level stays empty and levelObjId stays null.
                    this.getModel().setValue(STAND_LEVEL, qualiranks.get(0).getLong("id"));
                    levelObjId = qualiranks.get(0).getLong("id");
                }
            } else {
                this.getModel().setValue(STAND_LEVEL, levelObjId);
                this.getView().setEnable(Boolean.FALSE, new String[]{STAND_LEVEL});
            }
            // Runs on both branches, with the level possibly null when no rank was found.
            qualificationApplicationService.showQuaStdRankConfigView(standId, levelObjId, this.getView(), ShowType.InContainer);
            if (levelObjId != null) {
                this.getView().getPageCache().put("levelId", levelObjId.toString());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (STAND_LEVEL.equals(name)) {
            ChangeData[] changeSet = args.getChangeSet();
            // Only the first change entry is read; clearing the level gives a null new value and
            // leaves the cache and the shown view as they were.
            DynamicObject newDynamicObj = (DynamicObject) changeSet[0].getNewValue();
            if (newDynamicObj == null) {
                return;
            }
            Long levelId = newDynamicObj.getLong("id");
            this.getView().getPageCache().put("levelId", levelId.toString());
            // The standard set at creation supplies the other half of the key for the rank
            // configuration view.
            Long standId = this.getModel().getDataEntity().getDynamicObject(STAND).getLong("id");
            qualificationApplicationService.showQuaStdRankConfigView(standId, levelId, this.getView(), ShowType.InContainer);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (STAND_LEVEL.equals(name)) {
            List<QFilter> qFilters = new ArrayList<>(4);
            String rankIdStr = this.getPageCache().get("qualirankids");
            // Empty when afterCreateNewData did not cache ids, for example when the caller
            // supplied the level; the picker is then filtered to id 0.
            if (HRStringUtils.isEmpty(rankIdStr)) {
                qFilters.add(new QFilter("id", "=", 0L));
            } else {
                List<Long> qualirankids = (List<Long>) SerializationUtils.deSerializeFromBase64(rankIdStr);
                qFilters.add(new QFilter("id", "in", qualirankids));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // Ranks are listed by rankindex ascending, and these filters are added to any the list
            // already carries instead of replacing them.
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
        }
    }

}
