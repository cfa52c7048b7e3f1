/*
 * Edits one rank configuration of a qualification standard, filled entirely from a
 * Base64-serialized QuaStdRankEntryConfig passed in the form's custom params. beforeBindData
 * deserializes it, writes its scalar values into the model, and builds one sub-container per
 * level-one capability group. It opens a caqm_quastdrankcapitem child form inside each
 * sub-container and records each child's page id in the root page cache. afterBindData
 * deserializes the same param again to load the rule condition into the filter grid and to toggle
 * the content, placeholder and attachment panels. propertyChanged swaps a picked assess form for
 * its source version, using a page-cache flag to skip the change event it raises itself.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.AttachmentUtils;

/**
 * 资质等级配置表单插件
 *
 */
public class QuaStdRankConfigEdit extends AbstractFormPlugin implements QualiStandardConstants, TipsListener {

    /**
     * Key of the container that receives the capability-group panels built in beforeBindData; the
     * same key is used for the metadata panel and for updateControlMetadata.
     */
    private static final String CAP_ITEMS_FLEX = "capitemsflex";
    /**
     * Page-cache key that holds "1" while propertyChanged is replacing the assessform value
     * itself, so the nested change event is skipped once and the flag is reset to "0".
     */
    private final static String AVOID_ASSESS_FORM_PROPERTY_CHANGE = "avoidAssessFormPropertyChange";

    /**
     * The vectorap1 button's tips are handled by this plugin so that beforeShowTips can attach the
     * parameters the popup needs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 评定表单字段注册预览事件
        Button previewOptionBtn = this.getControl("vectorap1");
        previewOptionBtn.addTipsListener(this);
    }

    /**
     * Reuses the show parameter on the event if there is one, otherwise creates one, then adds the
     * clicked control's key and the currently picked assess form id.
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        Control source = (Control) beforeShowTipsEvent.getSource();
        FormShowParameter formshowParameter = beforeShowTipsEvent.getFormshowParameter();
        if (formshowParameter == null) {
            formshowParameter = new FormShowParameter();
        }
        // 默认包含点击按钮的key
        formshowParameter.setCustomParam("ctlKey", source.getKey());
        // 传参
        String assessFormId = this.getModel().getDataEntity().getString("assessform.id");
        // The id is nested in a map under "params" rather than set as its own custom param.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("assessFormId", assessFormId);
        formshowParameter.setCustomParam("params", customParams);
        beforeShowTipsEvent.setFormshowParameter(formshowParameter);
    }

    /**
     * Nothing is done after the tip is shown; the method only satisfies TipsListener.
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {

    }

    /**
     * New data gets no defaults here; every value is written in beforeBindData from the passed
     * config.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        //不管新增还是编辑 只要是从资质标准中传过来的等级配置 就显示规则标题信息
        Object showQuaStdRankTitle = customParams.get("showquastdranktitle");
        // Only the string "1" shows the title; any other value, including a missing param or an
        // Integer 1, hides the title panel.
        if (showQuaStdRankTitle != null && "1".equals(showQuaStdRankTitle)) {
            Object rankName = customParams.get("rankname");
            Object quaStdName = customParams.get("quastdname");
            this.getModel().setValue("rankname", rankName);
            this.getModel().setValue("quastdname", quaStdName);
        } else {
            this.getView().setVisible(Boolean.FALSE, "quastdranktitleflex");
        }

        // The quaStdRankEntryConfig param must be present, because toString is called on it
        // directly.
        QuaStdRankEntryConfig quaStdRankEntryConfig = (QuaStdRankEntryConfig) SerializationUtils.deSerializeFromBase64(customParams.get("quaStdRankEntryConfig").toString());
        String isLimitExDate = quaStdRankEntryConfig.getIsLimitExDate();
        // An empty flag or unit leaves the model's existing value, while expirydate is always
        // overwritten, even with null.
        if (HRStringUtils.isNotEmpty(isLimitExDate)) {
            this.getModel().setValue("islimitexdate", isLimitExDate);
        }
        this.getModel().setValue("expirydate", quaStdRankEntryConfig.getExpiryDate());
        String expiryDateUnit = quaStdRankEntryConfig.getExpiryDateUnit();
        if (HRStringUtils.isNotEmpty(expiryDateUnit)) {
            this.getModel().setValue("expirydateunit", expiryDateUnit);
        }

        // 设置扩展字段
        Map<String, Object> configMap = quaStdRankEntryConfig.getConfigMap();
        IFormView parentView = this.getView().getParentView();
        String groupextend = null;
        String rankextend = null;
        // The config's own rankExtendJson takes precedence; only when it is absent are both rank
        // and group extend JSON read from the parent page cache.
        if (configMap.get("rankExtendJson") != null) {
            rankextend = (String) configMap.get("rankExtendJson");
        } else if (parentView != null) {
            rankextend = parentView.getPageCache().get("rankextendJson");
            groupextend = parentView.getPageCache().get("groupExtendJson");
        }

        // Extend field values are copied into this view only when the config map has entries.
        if (!HRMapUtils.isEmpty(configMap)) {
            QuaStandardFormService.setExtendFieldViewValue(rankextend, this, configMap, Integer.MAX_VALUE);
        }

        Long createOrgId = quaStdRankEntryConfig.getCreteOrgId();
        // A missing create org becomes id 0, so createorg is always written rather than left at
        // its previous value.
        if (createOrgId == null) {
            createOrgId = 0L;
        }
        this.getModel().setValue("createorg", createOrgId);

        this.getModel().setValue("assessform", quaStdRankEntryConfig.getAssessForm());
        this.getModel().setValue("description", quaStdRankEntryConfig.getDescription());
        // 设置筛选控件元数据
        FilterGrid commonFilterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        // The filter grid must know its entity before afterBindData sets its condition and removes
        // columns.
        commonFilterGrid.setEntityNumber("caqm_conditionrule");

        Long quaRankEntryId = quaStdRankEntryConfig.getQuaRankEntryId();
        IPageCache rootPageCache = null;
        Object rootPageIdObj = customParams.get("rootPageId");
        // Without a rootPageId param, the child page ids are not recorded anywhere.
        if (rootPageIdObj != null) {
            String rootPageId = rootPageIdObj.toString();
            rootPageCache = SessionManager.getCurrent().getPageCache(rootPageId);
        }
        //动态加载面板缓存容器
        Container flexPanel = (Container) this.getControl(CAP_ITEMS_FLEX);

        // A fresh metadata panel with the same key and a column layout collects one sub-panel per
        // group; its runtime items are added to the live container after the loop.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(CAP_ITEMS_FLEX);
        flexPanelAp.setDirection("column");
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setAlignItems("stretch");
        flexPanelAp.setWrap(false);

        //每个一级能力组作为子容器
        List<CapGroupInfo> capGroupInfos = quaStdRankEntryConfig.getCapGroupInfos();
        for (CapGroupInfo capGroupInfo : capGroupInfos) {
            // Each group gets a key built from its id; for example, group id 123 gives
            // "levelonegroup-123", which is also the child form's target container.
            String levelOneGroupId = capGroupInfo.getCapacityGroupId().toString();
            FlexPanelAp containerAp = new FlexPanelAp();
            String groupFlexKey = "levelonegroup-" + levelOneGroupId;
            containerAp.setKey(groupFlexKey);
            containerAp.setWrap(false);
            flexPanelAp.getItems().add(containerAp);

            //加载各一级能力组下的子模型到各自的容器
            FormShowParameter fsp = new FormShowParameter();
            // The child's page id is known before it is shown and is stored under a key such as
            // "quastdrankcapitem-5-123" (rank entry 5, group 123), so the child page can be found
            // from the root page cache.
            String pageId = fsp.getPageId();
            if (rootPageCache != null) {
                rootPageCache.put(String.format("quastdrankcapitem-%s-%s", quaRankEntryId, levelOneGroupId), pageId);
            }
            fsp.setFormId("caqm_quastdrankcapitem");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            // The child inherits this view's status, so a VIEW page opens its capability-item
            // forms in VIEW as well.
            fsp.setStatus(this.getView().getFormShowParameter().getStatus());
            fsp.getOpenStyle().setTargetKey(groupFlexKey);

            Map<String, Object> data = new HashMap<>(16);
            data.put("levelOneGroupId", levelOneGroupId);
            data.put("isselfassess", capGroupInfo.isSelfAssess());
            data.put("isexaminerassess", capGroupInfo.isExaminerAssess());
            // Capability items are passed as a Base64 string, like the config this form itself
            // receives.
            data.put("capacityItems", SerializationUtils.serializeToBase64(capGroupInfo.getCapItemInfos()));
            data.put("rootPageId", rootPageIdObj);
            // A group's own groupExtendJson overrides the current value, and the variable is kept
            // across iterations; a later group without its own value reuses the previous group's
            // JSON.
            if (!HRMapUtils.isEmpty(capGroupInfo.getGroupMap())) {
                Map<String, Object> groupMap = capGroupInfo.getGroupMap();
                Object groupExtendJsonObj = groupMap.get("groupExtendJson");
                if (groupExtendJsonObj != null) {
                    groupextend = (String) groupExtendJsonObj;
                    data.put("groupExtendJson", groupextend);
                }
            }
            QuaStandardFormService.setExtendFieldViewValue(groupextend, data, capGroupInfo.getGroupMap());

            fsp.getCustomParams().putAll(data);
            // Every group's child form is opened, including unchecked groups, which are only
            // hidden afterwards.
            this.getView().showForm(fsp);
            boolean visible = capGroupInfo.isCheck();
            this.getView().setVisible(visible, groupFlexKey);
        }

        // The generated containers join the live container, and the new layout is pushed to the
        // client.
        flexPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        this.getView().updateControlMetadata(CAP_ITEMS_FLEX, flexPanelAp.createControl());

        // In VIEW status, the fields written above are made read-only.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(Boolean.FALSE, "islimitexdate", "expirydate", "expirydateunit", "assessform", "description");
        }
    }

    /**
     * Works from the same serialized config as beforeBindData, deserialized a second time.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FilterGrid commonFilterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        QuaStdRankEntryConfig quaStdRankEntryConfig = (QuaStdRankEntryConfig) SerializationUtils.deSerializeFromBase64(customParams.get("quaStdRankEntryConfig").toString());
        //设置筛选条件
        boolean isFilterEmpty = true;
        // An empty tag leaves the filter counted as empty, and a parsed condition with no filter
        // rows is also counted as empty.
        if (HRStringUtils.isNotEmpty(quaStdRankEntryConfig.getRuleConditionTag())) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(quaStdRankEntryConfig.getRuleConditionTag(), FilterCondition.class);
            commonFilterGrid.SetValue(filterCondition);
            isFilterEmpty = CollectionUtils.isEmpty(filterCondition.getFilterRow());
        }
        // In VIEW status, the placeholder panel replaces the content only when there is no
        // description and no filter row; in other statuses the placeholder is always hidden and
        // the content panel is left as it is.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            String description = this.getModel().getDataEntity().getString("description");
            if (HRStringUtils.isEmpty(description) && isFilterEmpty) {
                this.getView().setVisible(Boolean.FALSE, "qualitycontent");
                this.getView().setVisible(Boolean.TRUE, "qualitynocontent");
            } else {
                this.getView().setVisible(Boolean.TRUE, "qualitycontent");
                this.getView().setVisible(Boolean.FALSE, "qualitynocontent");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "qualitynocontent");
        }
        // 隐藏筛选项中多余字段
        this.hideFilterGridField();

        // 附件展示
        if (this.getView() != null && this.getView().getParentView() != null) {
            IFormView parentView = this.getView().getParentView();
            String parentFromId = parentView.getFormShowParameter().getFormId();
            if ("caqm_qualistandard".equals(parentFromId)) {
                this.getView().setVisible(Boolean.FALSE, "attachmentflex");
            } else {
                this.getView().setVisible(Boolean.TRUE, "attachmentflex");
                AttachmentUtils attachmentUtils;
                this.getView().setEnable(Boolean.FALSE, "attachmentflex", "attachmentpanelap");
                Object standId = customParams.get("quastdId");
                if (standId != null) {
                    attachmentUtils = new AttachmentUtils();
                    attachmentUtils.panelDataToOtherPanel(this, "caqm_qualistandard", standId, "attachmentpanelap", "attachmentpanelap");
                }
            }
        }
    }

    /**
     * Removes every column whose fieldName is diploma.number from the grid's filter columns; it
     * runs after the condition has been set.
     */
    private void hideFilterGridField() {
        FilterGrid commonFilterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        // 隐藏编号字段
        commonFilterGrid.getFilterColumns().removeIf(map -> HRStringUtils.equals(map.get("fieldName"), "diploma.number"));
    }


    /**
     * Only assessform changes are handled; every other property is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("assessform".equals(key)) {
            // 获取缓存
            IPageCache pageCache = this.getPageCache();
            // The "1" flag marks the event raised by this method's own setValue, which is consumed
            // here and cleared.
            String avoidPropertyChange = pageCache.get(AVOID_ASSESS_FORM_PROPERTY_CHANGE);
            if ("1".equals(avoidPropertyChange)) {
                pageCache.put(AVOID_ASSESS_FORM_PROPERTY_CHANGE, "0");
                return;
            }
            DynamicObject assessForm = this.getModel().getDataEntity().getDynamicObject("assessform");
            // A cleared assess form is accepted without any replacement.
            if (assessForm == null) {
                return;
            }
            long assessFormVid = assessForm.getLong("sourcevid");
            // A current version is kept as picked: setting the same value raises no event to reset the flag.
            if (assessFormVid == assessForm.getLong("id")) {
                return;
            }
            // The flag is set before setValue so that the change event it raises returns early
            // instead of repeating the swap.
            pageCache.put(AVOID_ASSESS_FORM_PROPERTY_CHANGE, "1");
            this.getModel().setValue("assessform", assessFormVid);
        }
    }
}
