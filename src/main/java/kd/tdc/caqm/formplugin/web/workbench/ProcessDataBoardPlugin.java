/*
 * Drives a workbench board with two tabs of clickable count labels, one for qualification
 * applications and one for appeals. Before data is bound, it reads permission info that the parent
 * view cached as Base64, queries bills through the services, groups them by actvstatus and writes
 * an in-process count and an overdue count into each stage's pair of labels. registerListener
 * wires the two tab buttons and every label in LABEL_NAME_ARR to click. A button click switches
 * the active tab and swaps the button colors. A label click maps its key to an actvstatus through
 * the two static maps and opens the matching bill list.
 */
package kd.tdc.caqm.formplugin.web.workbench;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.CerAppHomeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealActvStatusEnum;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.domain.apply.enums.ActvStatusEnum;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * describe: 资质看板
 **/
public class ProcessDataBoardPlugin extends GridContainerPlugin {

    /*--------id的常量start-------*/
    /**
     * 资质管理Button
     **/
    private static final String QUALCERBTN = "qualcerbtn";
    /**
     * 资质申诉Button
     **/
    private static final String CERAPPEALBTN = "cerappealbtn";
    /*--------id的常量end-------*/
    /*--------注册对象start-------*/
    private ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();

    private AppealDealApplicationService APPEALDEAL_SERVICE =new AppealDealApplicationService();

    /**
     * Used only in click, to build the list parameter for the bill list opened by a label.
     */
    private CerAppHomeApplicationService cerAppHomeApplicationService=new CerAppHomeApplicationService();
    /*--------注册对象end-------*/
    /*--------标签公共常量start-------*/
    /**
     * sla逾期
     **/
    public static final String OVER_DUE = "overdue";
    /*--------标签公共常量end-------*/
    /*---------标签变量start--------*/
    /**
     * 资质考试进行中的Label
     **/
    public static final String QUAL_PROCESSING_LABEL = "qualprocessinglabel";
    /**
     * 资质考试逾期的Label
     **/
    public static final String QUAL_OVERDUE_LABEL = "qualoverduelabel";

    /**
     * 考试安排进行中的Label
     **/
    public static final String ARR_PROCESSING_LABEL = "arrprocessinglabel";
    /**
     * 考试安排逾期的Label
     **/
    public static final String ARR_OVERDUE_LABEL = "arroverduelabel";

    /**
     * 考试评价进行中的Label
     **/
    public static final String EXAM_PROCESSING_LABEL = "examprocessinglabel";
    /**
     * 考试评价逾期的Label
     **/
    public static final String EXAM_OVERDUE_LABEL = "examoverduelabel";

    /**
     * 决议待执行的Label
     **/
    public static final String RESO_PROCESSING_LABEL = "resoprocessinglabel";
    /**
     * 决议逾期的Label
     **/
    public static final String RESO_OVERDUE_LABEL = "resooverduelabel";

    /**
     *申诉处理中的Label
     */
    public static final String APPDEAL_PROCESSING_LABEL = "appdealprocessinglabel";
    /**
     * 申诉处理逾期的Label
     **/
    public static final String APPDEAL_OVERDUE_LABEL = "appdealoverduelabel";


    /**
     * 申诉安排进行中的Label
     **/
    public static final String APPARR_PROCESSING_LABEL = "apparrprocessinglabel";
    /**
     * 申诉安排逾期的Label
     **/
    public static final String APPARR_OVERDUE_LABEL = "apparroverduelabel";


    /**
     * 申诉考试进行中的Label
     **/
    public static final String APPEXAM_PROCESSING_LABEL = "appexamprocessinglabel";
    /**
     * 申诉考试逾期的Label
     **/
    public static final String APPEXAM_OVERDUE_LABEL = "appexamoverduelabel";


    /**
     * 申诉决议待执行的Label
     **/
    public static final String APPRESO_PROCESSING_LABEL = "appresoprocessinglabel";
    /**
     * 申诉决议逾期的Label
     **/
    public static final String APPRESO_OVERDUE_LABEL = "appresooverduelabel";

    /*---------标签变量end--------*/
    /*---------标签数组start--------*/
    private static final String[] LABEL_NAME_ARR = {
            QUAL_PROCESSING_LABEL, QUAL_OVERDUE_LABEL,
            ARR_PROCESSING_LABEL, ARR_OVERDUE_LABEL,
            EXAM_PROCESSING_LABEL, EXAM_OVERDUE_LABEL,
            RESO_PROCESSING_LABEL, RESO_OVERDUE_LABEL,
            APPDEAL_PROCESSING_LABEL,APPDEAL_OVERDUE_LABEL,APPARR_PROCESSING_LABEL,
            APPARR_OVERDUE_LABEL,APPEXAM_PROCESSING_LABEL,APPEXAM_OVERDUE_LABEL,
            APPRESO_PROCESSING_LABEL,APPRESO_OVERDUE_LABEL};

    /**
     * Maps each application label key to the actvstatus number used as the list filter when that
     * label is clicked. The processing and overdue labels of one stage share a status, so click
     * tells them apart by the OVER_DUE text in the key.
     */
    public static  final Map <String,String> cerApplyProcessDataBoradClickBtnActvstatusMap = new HashMap<>(8);
    static {
        cerApplyProcessDataBoradClickBtnActvstatusMap.put(QUAL_PROCESSING_LABEL,ActvStatusEnum.QUAL_EXAM.getNumber());
        cerApplyProcessDataBoradClickBtnActvstatusMap.put(QUAL_OVERDUE_LABEL,ActvStatusEnum.QUAL_EXAM.getNumber());
        cerApplyProcessDataBoradClickBtnActvstatusMap.put(ARR_PROCESSING_LABEL,ActvStatusEnum.EXAMINE_ARRANGE.getNumber());
        cerApplyProcessDataBoradClickBtnActvstatusMap.put(ARR_OVERDUE_LABEL,ActvStatusEnum.EXAMINE_ARRANGE.getNumber());
        cerApplyProcessDataBoradClickBtnActvstatusMap.put(EXAM_PROCESSING_LABEL,ActvStatusEnum.EXAMINE_EVALUATION.getNumber());
        cerApplyProcessDataBoradClickBtnActvstatusMap.put(EXAM_OVERDUE_LABEL,ActvStatusEnum.EXAMINE_EVALUATION.getNumber());
        cerApplyProcessDataBoradClickBtnActvstatusMap.put(RESO_PROCESSING_LABEL,ActvStatusEnum.EXAMINE_RESOLUTION.getNumber());
        cerApplyProcessDataBoradClickBtnActvstatusMap.put(RESO_OVERDUE_LABEL,ActvStatusEnum.EXAMINE_RESOLUTION.getNumber());
    }

    /**
     * Same mapping for the appeal labels. Its keys do not overlap with the application map, so in
     * click at most one of the two branches builds a list parameter.
     */
    public static  final Map <String,String> appealProcessDataBoradClickBtnActvstatusMap = new HashMap<>(8);
    static {

        appealProcessDataBoradClickBtnActvstatusMap.put(APPDEAL_PROCESSING_LABEL,AppealActvStatusEnum.APPEAL_DEAL.getNumber());
        appealProcessDataBoradClickBtnActvstatusMap.put(APPDEAL_OVERDUE_LABEL,AppealActvStatusEnum.APPEAL_DEAL.getNumber());
        appealProcessDataBoradClickBtnActvstatusMap.put(APPARR_PROCESSING_LABEL,AppealActvStatusEnum.APPEAL_ARRANGE.getNumber());
        appealProcessDataBoradClickBtnActvstatusMap.put(APPARR_OVERDUE_LABEL,AppealActvStatusEnum.APPEAL_ARRANGE.getNumber());
        appealProcessDataBoradClickBtnActvstatusMap.put(APPEXAM_PROCESSING_LABEL,AppealActvStatusEnum.APPEAL_EXAMING.getNumber());
        appealProcessDataBoradClickBtnActvstatusMap.put(APPEXAM_OVERDUE_LABEL,AppealActvStatusEnum.APPEAL_EXAMING.getNumber());
        appealProcessDataBoradClickBtnActvstatusMap.put(APPRESO_PROCESSING_LABEL,AppealActvStatusEnum.APPEAL_RESO.getNumber());
        appealProcessDataBoradClickBtnActvstatusMap.put(APPRESO_OVERDUE_LABEL,AppealActvStatusEnum.APPEAL_RESO.getNumber());
    }
    /*---------标签数组end--------*/

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both button keys must exist on the form, because the getControl result is cast and used
        // with no null check.
        Button qualCerBtn = (Button) this.getView().getControl(QUALCERBTN);
        qualCerBtn.addClickListener(this);
        Button cerAppealBtn = (Button) this.getView().getControl(CERAPPEALBTN);
        cerAppealBtn.addClickListener(this);
        //注册每个待办单据标签的点击事件
        labelControlBatchClickListener();
    }


    @Override
    public void beforeBindData(EventObject e) {
        // Runs on every bind, so the counts are queried again each time the board is bound.
        super.beforeBindData(e);
        // 待办列表绑定数据后绑定待办单据的数量
        showEveryBillsLabel();
        //设置按钮颜色
        /**
         *@param active(当前选中的按钮)
         * @param unActive(未选中的按钮)
         * */
        bgColorChanged(QUALCERBTN, CERAPPEALBTN);
    }


    /**
     * 根据formId获取权限数据
     */
    private PermInfoBo getPermInfoBoByFormId(String formId) {
        // The parent view's page cache holds the permission info under the form id as key, so this
        // board depends on being opened inside a parent that stored it.
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String cerApplyStr = parentPageCache.get(formId);
        // A missing or empty entry yields a new PermInfoBo rather than null, so the query services
        // always receive an object.
        if (HRStringUtils.isEmpty(cerApplyStr)) {
            return new PermInfoBo();
        }
        return (PermInfoBo) SerializationUtils.deSerializeFromBase64(cerApplyStr);
    }

    /**
     * @description: 绑定每个待办单据标签上的数字
     */
    private void showEveryBillsLabel() {
        // 资质待办列表信息填充：资质考试、考试安排、考试评价、考试决议
        PermInfoBo cerApplyInfoBo = getPermInfoBoByFormId("caqm_cerapplybill");
        // Loads isoverdue alongside actvstatus because cerApplyCount needs it to count overdue
        // bills.
        DynamicObject[] applyObjects = APPLY_SERVICE.queryByPermInfo("id,billno,actvstatus,isoverdue", cerApplyInfoBo);
        // For example, three bills with statuses A, A and B give {A: 2 bills, B: 1 bill}. A status
        // that has no bills is absent from the map, and the count methods treat it as zero. If
        // getString returns null for any bill, groupingBy throws.
        Map<String, List<DynamicObject>> map = Arrays.stream(applyObjects)
                .collect(Collectors.groupingBy(s -> s.getString("actvstatus")));
        cerApplyCount(map, ActvStatusEnum.QUAL_EXAM.getNumber(), QUAL_PROCESSING_LABEL, QUAL_OVERDUE_LABEL);
        cerApplyCount(map, ActvStatusEnum.EXAMINE_ARRANGE.getNumber(), ARR_PROCESSING_LABEL, ARR_OVERDUE_LABEL);
        cerApplyCount(map, ActvStatusEnum.EXAMINE_EVALUATION.getNumber(), EXAM_PROCESSING_LABEL, EXAM_OVERDUE_LABEL);
        cerApplyCount(map, ActvStatusEnum.EXAMINE_RESOLUTION.getNumber(), RESO_PROCESSING_LABEL, RESO_OVERDUE_LABEL);

        // 申诉待办列表信息填充：申述处理、申诉安排、考试执行、决议执行
        PermInfoBo appealDealInfoBo = getPermInfoBoByFormId("caqm_appealdealbill");
        // Does not load isoverdue, because appealCount never computes an overdue count.
        DynamicObject[] dealObjects = APPEALDEAL_SERVICE.queryAppealDealByProcess("id,billno,actvstatus", appealDealInfoBo);
        Map<String, List<DynamicObject>> dealMap = Arrays.stream(dealObjects)
                .collect(Collectors.groupingBy(s -> s.getString("actvstatus")));
        appealCount(dealMap, AppealActvStatusEnum.APPEAL_DEAL.getNumber(), APPDEAL_PROCESSING_LABEL, APPDEAL_OVERDUE_LABEL);
        appealCount(dealMap, AppealActvStatusEnum.APPEAL_ARRANGE.getNumber(), APPARR_PROCESSING_LABEL, APPARR_OVERDUE_LABEL);
        appealCount(dealMap, AppealActvStatusEnum.APPEAL_EXAMING.getNumber(), APPEXAM_PROCESSING_LABEL, APPEXAM_OVERDUE_LABEL);
        appealCount(dealMap, AppealActvStatusEnum.APPEAL_RESO.getNumber(), APPRESO_PROCESSING_LABEL, APPRESO_OVERDUE_LABEL);
    }

    /**
     * 资质待办数量填充
     */
    private void cerApplyCount(Map<String, List<DynamicObject>> map, String actvstatus, String processingLabel, String ouverdueLabel) {

        // An absent status sets both labels of the stage to 0.
        if (map.get(actvstatus) != null) {
            List<DynamicObject> list = map.get(actvstatus);
            setInProcessLabelSla(processingLabel, list.size());
            // Overdue bills are counted inside the in-process total as well. For example, 5 bills
            // of which 2 have isoverdue "true" show 5 on the processing label and 2 on the overdue
            // label. The count is a Long, which setOverdueLabelSla accepts as Object.
            Long overdualNum = list.stream().filter(d -> HRStringUtils.equals("true", d.getString("isoverdue"))).count();
            setOverdueLabelSla(ouverdueLabel, overdualNum);
        } else {
            setInProcessLabelSla(processingLabel, 0);
            setOverdueLabelSla(ouverdueLabel, 0);
        }
    }
    /**
     * 资质申诉待办数量填充
     */
    private void appealCount(Map<String, List<DynamicObject>> dealMap, String actvstatus, String processingLabel,String ouverdueLabel) {
        // Appeal stages show only the bill count, and their overdue label is always set to "0".
        if (dealMap.get(actvstatus) != null) {
            int size = dealMap.get(actvstatus).size();
            // setting at label and sla label
            setLabelNoSla(processingLabel, ouverdueLabel, size);
        } else {
            setLabelNoSla(processingLabel, ouverdueLabel, 0);
        }
    }

    /**
     * @param evt 点击事件
     * @description:标签监听事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both the tab buttons and the count labels arrive here, and their control key decides
        // what happens next.
        Control sControl = (Control) evt.getSource();
        String key = sControl.getKey();
        // Label keys fall to the default branch of the switch and change nothing there. Button
        // keys are in neither map, so a button click never opens a list.
        processDataBoardSwitch(key);

        //点击触发跳转单据列表
        ListShowParameter listShowParameter=null;
        Map<String, Object> map = Maps.newHashMap();
        if(cerApplyProcessDataBoradClickBtnActvstatusMap.get(key)!=null){

            String actvStatus = cerApplyProcessDataBoradClickBtnActvstatusMap.get(key);
            map.put("actvstatus",actvStatus);
            // Only keys containing "overdue", such as qualoverduelabel, add the isoverdue filter.
            // The processing label of the same stage filters by actvstatus alone, so its list also
            // includes overdue bills.
            if(key.contains(OVER_DUE)){
                //如果超时状态key值为1
                map.put("isoverdue","1");
            }
            listShowParameter =  cerAppHomeApplicationService.showNumHyperClick("caqm_cerapplybill",map,null,
                    this.getView());
        }
        if(appealProcessDataBoradClickBtnActvstatusMap.get(key)!=null){
            String actvStatus = appealProcessDataBoradClickBtnActvstatusMap.get(key);
            map.put("actvstatus",actvStatus);
            // Appeal lists are also filtered on appealstatus APPEAL_IN. Appeal overdue keys add no
            // isoverdue filter, so they open the same list as the matching processing key.
            map.put("appealstatus", EmpAppealStatusEnum.APPEAL_IN.getNumber());
            listShowParameter =  cerAppHomeApplicationService.showNumHyperClick("caqm_appealdealbill",map,null,
                    this.getView());
        }
        // The parameter stays null when the key is in neither map, for example for a tab button,
        // and then no form is shown.
        if(listShowParameter!=null){
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 切换图标背景底色，查询相应tab的信息
     *
     * @param key 按钮ID
     */
    private void processDataBoardSwitch(String key) {
        // Switches tabs inside the "tabap" control, passing "qualcertab" or "cerappealtab", and
        // highlights whichever button was clicked.
        switch (key) {
            case QUALCERBTN:
                setActiveTab("qualcertab");
                bgColorChanged(QUALCERBTN, CERAPPEALBTN);
                break;
            case CERAPPEALBTN:
                setActiveTab("cerappealtab");
                bgColorChanged(CERAPPEALBTN, QUALCERBTN);
                break;
            default:
                break;
        }
    }

    /**
     * 设置待办数量（带上sla逾期标签）
     *
     * @param inProcessLabel 进行中待办标签
     * @param inProcess      进行中数量
     */
    private void setInProcessLabelSla(String inProcessLabel, int inProcess) {
        Label qualProcessingLabel = (Label) this.getView().getControl(inProcessLabel);
        // Writes the in-process count from cerApplyCount, or 0 for a status that has no bills.
        qualProcessingLabel.setText(String.valueOf(inProcess));
    }

    /**
     * Takes Object so that it can accept both the Long overdue count and the literal int 0.
     */
    private void setOverdueLabelSla(String overdueLabel, Object overdue) {
        Label qualOverdueLabel = (Label) this.getView().getControl(overdueLabel);
        qualOverdueLabel.setText(String.valueOf(overdue));
    }

    /**
     * 设置待办数量（无sla，逾期数量固定为0）
     *
     * @param inProcessLabel 进行中待办标签id
     * @param overdueLabel   逾期待办标签id
     * @param inProcess      进行中数量
     */
    private void setLabelNoSla(String inProcessLabel, String overdueLabel, int inProcess) {
        // setting at label
        Label qualProcessingLabel = (Label) this.getView().getControl(inProcessLabel);
        qualProcessingLabel.setText(String.valueOf(inProcess));
        // setting sla label
        Label qualOverdueLabel = (Label) this.getView().getControl(overdueLabel);
        // The overdue text is hard-coded, so the count argument only reaches the processing label.
        qualOverdueLabel.setText("0");
    }

    /**
     * 切换页面UI
     */

    private void bgColorChanged(String active, String unActive) {
        // New maps are built on every call. The active control gets "bc" themeColor and "fc"
        // #ffffff, and the inactive one gets "bc" #ffffff and "fc" #666666.
        Map<String, Object> blueColorMap = new HashMap<>();
        Map<String, Object> whiteColorMap = new HashMap<>();
        blueColorMap.put("bc", "themeColor");
        blueColorMap.put("fc", "#ffffff");
        whiteColorMap.put("bc", "#ffffff");
        whiteColorMap.put("fc", "#666666");
        this.getView().updateControlMetadata(active, blueColorMap);
        this.getView().updateControlMetadata(unActive, whiteColorMap);
    }

    /**
     * 激活页签
     *
     * @param activeTab 激活页签id
     */
    private void setActiveTab(String activeTab) {
        // The tab control must exist under the key "tabap".
        Tab tab = this.getControl("tabap");
        tab.activeTab(activeTab);
    }

    /**
     * 注册事件
     */
    private void labelControlBatchClickListener() {
        // Registers all 16 label keys, 8 for applications and 8 for appeals, and each one must be
        // a Label on the form.
        for (String s : LABEL_NAME_ARR) {
            Label label = this.getControl(s);
            label.addClickListener(this);
        }
    }


}
