/*
 * Mobile edit form plugin for an examine bill, whose key comes from the formPkId custom param set
 * by the list plugin. For a saved bill, loadCustomControlMetas chooses an editable capacity panel
 * when examinestatus is EXAMINE_NO, or a read-only one when it is done or terminated, and that
 * call caches groupBoList on the show parameter. beforeBindData then reads groupBoList to prefill
 * the examentry rows of not-yet-examined bills. afterBindData fills the title and standard-level
 * labels once a linked application id exists.
 */
package kd.tdc.caqm.formplugin.app.examine;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.DomainServiceFactory;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.domain.examine.service.ExamineDomainService;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.bo.CapacityItemBo;
import kd.tdc.caqm.formplugin.app.common.CommonMethodLogic;

/**
 * 能力认证考核申请
 */
public class CerExamineAppEditPlugin extends AbstractMobFormPlugin {

    private static final Log logger = LogFactory.getLog(CerExamineAppEditPlugin.class);
    /**
     * 员工申请单服务
     */
    private final ApplyApplicationService APPLY_SERVICE = ServiceFactory.getService(ApplyApplicationService.class);
    private final static ExamineDomainService EXAMINE_SERVICE = DomainServiceFactory.getService(ExamineDomainService.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {

        super.loadCustomControlMetas(args);

        // 获取Bill的数据对象
        BillShowParameter billShowParameter = (BillShowParameter) args.getSource();

        // 主键取自列表传入的自定义参数 formPkId
        Object pkId = billShowParameter.getCustomParam("formPkId");
        // Setting the parsed key as pkId makes the form load that bill; a null key leaves it as a
        // new bill, and no custom panel is added.
        Long id = CommonMethodLogic.getSelfBillId(pkId);
        billShowParameter.setPkId(id);

        // 新增的话，不做处理
        if(id == null){
            return;
        }

        // 通过id查询申请单信息
        DynamicObject dynamicObject = EXAMINE_SERVICE.queryOne("examinestatus",id);
        String examineStatus = dynamicObject.getString("examinestatus");

        Map<String, Object> mapEntry = null;
        // 按状态
        if(ExamineStatusEnum.EXAMINE_NO.getNumber().equals( examineStatus ) ){
            mapEntry = CommonMethodLogic.createFlexPanelControlAndCacheData("examine","autoeditflex",billShowParameter, id);
        }else if(ExamineStatusEnum.EXAMINE_DONE.getNumber().equals( examineStatus )
                || ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals( examineStatus )){
            mapEntry = CommonMethodLogic.createFlexPanelControlAndCacheData("examine","autoviewflex",billShowParameter, id);
        }

        // 将得到的containerAp Map<String,Object>放到全局的自定义控件Map
        args.getItems().add(mapEntry);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 默认将自动填充能力项表格可见,再根据不同的业务进行处理
        getView().setVisible(Boolean.TRUE, "totalflex");
        // Only not-yet-examined bills have their entry rows rebuilt from the cached groups; done
        // or terminated bills keep the rows they have stored.
        String examineStatus = (String) getModel().getValue("examinestatus");
        if (ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineStatus)) {
            // 表头Id, 能力项Id， 能力项等级Id
            setExamentry("examentry", "examabilityitem","goallevel");
        } else if (ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(examineStatus)){
        } else if (ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(examineStatus)) {
        }
    }


    /**
     * 添加表格数据, 下面的 examabilityitem、goallevel 得到的都是dynamicObject数据
     * @param entryName
     * @param abilityItem
     * @param goalLevel
     */
    private void setExamentry(String entryName, String abilityItem, String goalLevel) {


        // The rows are rebuilt from scratch on each binding, with old rows deleted first, so
        // binding again does not duplicate them.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        // 删除旧数据
        model.deleteEntryData(entryName);
        // 开始加载
        model.beginInit();

        // addRow values follow addField order, so each row is the pair (capacity item id, grade
        // id).
        TableValueSetter tableValueSetter = new TableValueSetter();
        // 向tableValueSetter中新增要存的字段
        tableValueSetter.addField(abilityItem);
        tableValueSetter.addField(goalLevel);

        // 取得能力项数据(能力组 -> 能力项)
        List<CapacityGroupBo> groupBoList = CommonMethodLogic.getGroupBoList(getView());
        // Produces one row per capacity item across all groups, e.g. groups holding 2 and 3 items
        // give 5 rows; each row takes the item's first grade as its goal level.
        for (CapacityGroupBo groupBo : groupBoList) {
            for (CapacityItemBo itemBo : groupBo.getCapacityItems()) {
                // 添加 能力项id
                // 等级
                tableValueSetter.addRow(itemBo.getItemId()
                        ,itemBo.getItemGrades().get(0).getItemGradeId()
                );
            }
        }

        // 按table中的字段顺序，批量创建
        model.batchCreateNewEntryRow(entryName, tableValueSetter);
        model.endInit();

        // 界面更新
        getView().updateView(entryName);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);



        // A missing or zero application id means the bill has no linked application, and the
        // labels are then left unset.
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        if(applyId == null || applyId == 0){
            logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }

        APPLY_SERVICE.queryApplyById("id,person,employee,actvchain,selfassresult,description,entryentity,entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,entryentity.attachname," +
                "entryentity.attachurl,entryentity.size,entryentity.templatename," + "entryentity.attachmentfield,entryentity.templateurl", applyId);

        setExamTitle();
        
        setCertificationName();


    }

    /**
     * 能力认证考核
     */
    private void setExamTitle() {

        // The title is skipped when the bill has no person.
        DynamicObject person = (DynamicObject) this.getModel().getValue("person");
        if (person == null) {
            return;
        }
        String name = person.getString("name");
        Label nameLabel = this.getControl("namelabelap");
        // The localized pattern puts the person's name in place of {0}.
        nameLabel.setText(ResManager.loadKDString("{0}的认证考核", "CerExamineAppEditPlugin_0", "tdc-caqm-formplugin", new Object[] {name}));
    }

    /**
     * 显示认证项、等级名字
     */
    private void setCertificationName() {

        DynamicObject cerstand = (DynamicObject) this.getModel().getValue("cerstand");
        // The label reads "standard-level"; with no level it ends in a bare dash, because
        // getCerLevel returns an empty string.
        String standName = cerstand.getString("name");

        String levelName = CommonMethodLogic.getCerLevel(this.getModel());

        Label standviewLabel = this.getControl("standviewtabelap");
        standviewLabel.setText(standName +"-"+ levelName);
    }

}
