/*
 * Builds a certificate-plan board from permission info that the parent view has cached.
 * beforeBindData reads the plan and application PermInfoBo from the parent page cache and queries
 * the plans and their applications. It then fills two count labels and one grid row per plan, and
 * caches the plan ids in this view's page cache. Clicking a label, or a hyperlink cell in the
 * grid, opens a detail form or a filtered list. The ceringlabel click depends on the id list that
 * beforeBindData cached, so it assumes binding has already run.
 */
package kd.tdc.caqm.formplugin.web.workbench;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.CerAppHomeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.domain.apply.enums.CerStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

public class CerPlanBoardPlugin extends GridContainerPlugin implements HyperLinkClickListener {
    private ScheduleApplicationService scheduleApplicationService = new ScheduleApplicationService();
    private CerAppHomeApplicationService cerAppHomeApplicationService = new CerAppHomeApplicationService();
    private ApplyApplicationService applyApplicationService = new ApplyApplicationService();
    /**
     * Column order of each grid row; setDataForEntry builds row arrays in exactly this order, so
     * both must change together.
     */
    private static final String[] ENTRY_FIELD = {"cerplan", "applynum", "processing", "finished", "cerplanid"};

    private CaqmFormService FORM_SERVICE = new CaqmFormService();

    public static final String PROCESSING_LABEL = "processinglabel";
    public static final String CERING_LABEL = "ceringlabel";
    public static final String CER_PLAN = "cerplan";
    public static final String CER_APPLY = "cerapply";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 正在进行标签点击事件
        Label processingLabel = this.getView().getControl(PROCESSING_LABEL);
        processingLabel.addClickListener(this);
        // 发证中标签点击事件
        Label ceringLabel = this.getView().getControl("ceringlabel");
        ceringLabel.addClickListener(this);

        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        //查询证件计划单据
        String cerPlanStr = parentView.getPageCache().get("caqm_cerplan");
        // A missing or empty cache entry falls back to a fresh PermInfoBo instead of failing.
        PermInfoBo planPermInfoBo = new PermInfoBo();
        if (HRStringUtils.isNotEmpty(cerPlanStr)) {
            planPermInfoBo = (PermInfoBo) SerializationUtils.deSerializeFromBase64(cerPlanStr);
        }

        Set<Long> bosOrgs = planPermInfoBo.getBosOrgIds();

        DynamicObject[] cerPlans = scheduleApplicationService.queryByBusOrgFilter("id,name,number,applynumber","modifytime desc", bosOrgs, planPermInfoBo);

        List<Long> cerPlanIdList = dyArrayToList(cerPlans);
        // The id list is kept so that a later click on ceringlabel can filter applications to
        // these same plans without querying again.
        this.getPageCache().put(CER_PLAN, SerializationUtils.serializeToBase64(cerPlanIdList));

        // Shows the number of plans returned, not the number of applications.
        this.setText(PROCESSING_LABEL, String.valueOf(cerPlans.length));

        //查询证件申请
        String cerApplyStr = parentView.getPageCache().get("caqm_cerapplybill");
        PermInfoBo cerApplyPermInfoBo = new PermInfoBo();
        if (HRStringUtils.isNotEmpty(cerApplyStr)) {
            cerApplyPermInfoBo = (PermInfoBo) SerializationUtils.deSerializeFromBase64(cerApplyStr);
        }

        DynamicObject[] applyInfo = applyApplicationService.queryApplyByScheduleList("id,cerplan,cerstatus", cerPlanIdList, cerApplyPermInfoBo);

        List<DynamicObject> cerInList = new ArrayList<>(8);
        // A null or empty application result leaves the list empty, so the label shows 0.
        if (applyInfo != null && applyInfo.length > 0) {
            cerInList = Arrays.stream(applyInfo).filter(d -> CerStatusEnum.CER_IN.getNumber().equals(d.getString("cerstatus"))).collect(Collectors.toList());
        }

        this.setText(CERING_LABEL, String.valueOf(cerInList.size()));

        // Applications are grouped by their plan id so that each grid row can find its own
        // applications. When applyInfo is null the map is empty and every row gets zero counts.
        Map<Long, List<DynamicObject>> map = applyInfo == null ? Maps.newHashMap()
                : Arrays.stream(applyInfo).collect(Collectors.groupingBy(d -> d.getLong("cerplan.id")));

        this.setDataForEntry(getView(), "entryentity",ENTRY_FIELD, cerPlans, map);
    }

    /**
     * Clears the entry and then adds one row per plan, in query order (modifytime desc). The rows
     * are written between beginInit and endInit, and the grid is then redrawn with updateView. For
     * each plan, applynum is its total applications, processing is those in CER_IN, and finished
     * is the rest. For example, 5 applications with 2 in CER_IN give 5, 2, 3; a plan with no
     * applications gets 0, 0, 0.
     */
    public void setDataForEntry(IFormView view, String entryName, String[] fields, DynamicObject[] cerPlans, Map<Long, List<DynamicObject>> map) {

        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        model.deleteEntryData(entryName);
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(fields);

        for (int i = 0; i < cerPlans.length; ++i) {
            long cerPlanId = cerPlans[i].getLong("id");
            String cerPlanName = cerPlans[i].getString("name");
            int applynum = 0;
            int processing = 0;
            int finished = 0;
            if (map.get(cerPlanId) != null) {
                List<DynamicObject> value = map.get(cerPlanId);
                applynum = value.size();
                long count = value.stream().filter(d -> CerStatusEnum.CER_IN.getNumber().equals(d.getString("cerstatus"))).count();

                // Converts the long count to int through its string form.
                processing = Integer.parseInt(String.valueOf(count));

                // Every status other than CER_IN counts as finished here.
                finished = applynum - processing;
            }
            vs.addRow(new Object[]{cerPlanName, applynum, processing, finished, cerPlanId});
        }

        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        view.updateView(entryName);

    }


    /**
     * The processinglabel click opens the caqm_cerplan list with no custom filter. The ceringlabel
     * click opens the application list limited to the plan ids cached during beforeBindData, with
     * no status filter passed.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        String key = sControl.getKey();
        if (PROCESSING_LABEL.equals(key)) {
            Map<String, Object> map = Maps.newHashMap();
            ListShowParameter listShowParameter = cerAppHomeApplicationService.showNumHyperClick("caqm_cerplan", map, null, this.getView());
            this.getView().showForm(listShowParameter);
        }

        if (CERING_LABEL.equals(key)) {

            // Reads the id list written in beforeBindData; it is not recomputed here.
            List<Long> cerPlans = (List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CER_PLAN));

            ListShowParameter listShowParameter = cerAppHomeApplicationService.showNumHyperClick("caqm_cerapplybill", setCustomMap(cerPlans), null, this.getView());
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * The plan id is taken from the hidden cerplanid column of the clicked row. The cerplan cell
     * opens that plan's detail form, and only when the id is non-zero. The three count cells open
     * the application list for this one plan, with status filters matching how each count was
     * built. Any other field leaves listShowParameter null, so nothing opens.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        long cerPlanId = ((DynamicObject) entryEntity.get(args.getRowIndex())).getLong("cerplanid");
        ListShowParameter listShowParameter = null;
        if(CER_PLAN.equals(fieldName) && cerPlanId != 0L) {
            FORM_SERVICE.showDetailForm(this.getView(), "caqm_cerplan", cerPlanId);
        }

        if("applynum".equals(fieldName)) {
            // Lists every application status that the applynum column is meant to cover.
            List<String> statusList = Lists.newArrayList(CerStatusEnum.CER_IN.getNumber()
                    ,CerStatusEnum.CER_DONE.getNumber(),CerStatusEnum.CER_TERMINATE.getNumber());

            listShowParameter = cerAppHomeApplicationService.showNumHyperClick("caqm_cerapplybill",setCustomMap(Lists.newArrayList(cerPlanId)), statusList, this.getView());
        }

        if("processing".equals(fieldName)) {
            List<String> statusList = Lists.newArrayList(CerStatusEnum.CER_IN.getNumber());

            listShowParameter = cerAppHomeApplicationService.showNumHyperClick("caqm_cerapplybill",setCustomMap(Lists.newArrayList(cerPlanId)), statusList, this.getView());
        }


        if ("finished".equals(fieldName)) {
            // Lists DONE and TERMINATE only, while the finished column is computed as total minus
            // CER_IN.
            List<String> statusList = Lists.newArrayList(CerStatusEnum.CER_DONE.getNumber(), CerStatusEnum.CER_TERMINATE.getNumber());

            listShowParameter = cerAppHomeApplicationService.showNumHyperClick("caqm_cerapplybill",setCustomMap(Lists.newArrayList(cerPlanId)), statusList, this.getView());
        }

        if (listShowParameter != null) {
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Puts the cerplan key only when there are ids, so an empty list adds no plan restriction;
     * isplan is always "1".
     */
    private Map<String, Object> setCustomMap(List<Long> cerPlanIds) {
        Map<String, Object> customMap = Maps.newHashMap();
        if(HRCollUtil.isNotEmpty(cerPlanIds)) {
            customMap.put("cerplan", cerPlanIds);
        }
        customMap.put("isplan", "1");
        return customMap;
    }

    /**
     * Keeps the array order, so cached ids line up with the plan order shown in the grid.
     */
    private List<Long> dyArrayToList(DynamicObject[] bills){
        return Arrays.stream(bills).map((bill) -> {
            return bill.getLong("id");
        }).collect(Collectors.toList());
    }

    private void setText(String controlKey, String text) {
        Label label = this.getView().getControl(controlKey);
        label.setText(text);
    }
}
