/*
 * Drives a mobile form where an employee rates each ability item of a certification standard,
 * switching between an edit layout and a read-only layout by the record's self-assessment status.
 * loadCustomControlMetas adds a dynamic flex panel before the form opens, and onGetControl hands
 * each generated control key to CommonMethodLogic. The binding events then build or read the
 * selfassentry rows. Clicks on group keys expand or collapse a group, and clicks on item keys open
 * a modal rating popup whose close callback writes the result back into the row and refreshes the
 * per-group counters. Group and item structure comes from CommonMethodLogic.getGroupBoList and
 * from a Base64-serialized "groupBoMap" custom parameter read back on each use. A successful
 * "submit_donothing" operation then calls the activity service and closes the view.
 */
package kd.tdc.caqm.formplugin.app.apply;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfRatingReusltEnum;
import kd.tdc.caqm.bussiness.domain.selfass.enums.EmpSelfStatusEnum;
import kd.tdc.caqm.common.bo.CapacityGroupBo;
import kd.tdc.caqm.common.bo.CapacityItemBo;
import kd.tdc.caqm.common.bo.GroupControlKeyBo;
import kd.tdc.caqm.common.bo.ItemControlKeyBo;
import kd.tdc.caqm.common.bo.VisibleBo;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.formplugin.app.common.CommonMethodLogic;

public class EmpSelfAssessAppEditPlugin extends AbstractMobFormPlugin {

    /**
     * Both services are fetched from ServiceFactory when the plugin instance is created. This one
     * is used only after a successful submit, while EMPSELF_SERVICE is used only to read the
     * status while the metadata is loaded.
     */
    private final ActvGenerateExtService ACTV_EXTSERVICE = (ActvGenerateExtService) ServiceFactory.getService(ActvGenerateExtService.class);

    private final EmpSelfApplicationService EMPSELF_SERVICE = (EmpSelfApplicationService) ServiceFactory.getService(EmpSelfApplicationService.class);

    /**
     * The "formPkId" custom parameter is turned into the bill id and set as the primary key before
     * the null check, so the form opens on that bill even when no panel is added. The status picks
     * the panel: "autoeditflex" while the self-assessment is pending, "autoviewflex" once it is
     * done or stopped.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        BillShowParameter billShowParameter = (BillShowParameter) args.getSource();
        Object pkId = billShowParameter.getCustomParam("formPkId");
        Long id = CommonMethodLogic.getSelfBillId(pkId);
        billShowParameter.setPkId(id);
        if (id == null) {
            return;
        }
        // Loads only the "selfassstatus" field for this id; the result is used for nothing but
        // choosing the panel below.
        DynamicObject dynamicObject = EMPSELF_SERVICE.queryById("selfassstatus", id);
        String selfassstatus = dynamicObject.getString("selfassstatus");
        Map<String, Object> mapEntry = null;
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(selfassstatus)) {
            mapEntry = CommonMethodLogic.createFlexPanelControlAndCacheData("self", "autoeditflex",billShowParameter, id);
        }else if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfassstatus) || EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfassstatus)) {
            mapEntry = CommonMethodLogic.createFlexPanelControlAndCacheData("self", "autoviewflex",billShowParameter, id);
        }
        args.getItems().add(mapEntry);
    }

    /**
     * 给动态flex里的控件获取key
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        // Keys are tested in a fixed order: the exact "linkstandlabelap" key first, then substring
        // tests. A key containing both "vector" and "label" is therefore handled as a vector, and
        // "flex" is only reached when neither earlier word is present.
        super.onGetControl(args);
        String key = args.getKey();
        if (HRStringUtils.equals("linkstandlabelap", key)) {
            CommonMethodLogic.labelControl(this, args, "linkstandlabelap");
        } else if (key.contains("vector")) {
            CommonMethodLogic.vectorControl(this, args, key);
        } else if (key.contains("label")) {
            CommonMethodLogic.labelControl(this, args, key);
        } else if (key.contains("flex")) {
            CommonMethodLogic.flexControl(this, args, key);
        }
    }


    /**
     * 设置评级结果和总结自评的分录
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Runs before data reaches the client. For a pending record it rebuilds the entry rows
        // from the capacity structure; for a done or stopped record it keeps the stored rows and
        // only pushes their ratings onto the generated rating labels.
        super.beforeBindData(e);
        // 默认显示自动化控件
        this.getView().setVisible(Boolean.TRUE, "totalflex");
        String selfAssStatus = (String) this.getModel().getValue("selfassstatus");
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(selfAssStatus)) {// 待员工自评
            // 构建能力项分录
            setSelfAssEntity("selfassentry", "abilityitem", "goallevel");
        } else if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfAssStatus) || EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfAssStatus)) {
            // Keyed by the ability item id as a string. Collectors.toMap throws
            // IllegalStateException on a duplicate key, so each ability item may appear in at most
            // one selfassentry row.
            Map<String, DynamicObject> completeItemMap = this.getModel().getEntryEntity("selfassentry")
                    .stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getDynamicObject("abilityitem").getString("id"), d -> d));
            List<CapacityGroupBo> groupBoList = CommonMethodLogic.getGroupBoList(this.getView());
            for (CapacityGroupBo groupBo : groupBoList) {
                List<CapacityItemBo> capacityItems = groupBo.getCapacityItems();
                for (CapacityItemBo itemBo : capacityItems) {
                    // Capacity items with no matching entry row are skipped, so their rating label
                    // keeps whatever text it already had.
                    DynamicObject itemObj = completeItemMap.get(itemBo.getItemId());
                    if (itemObj != null) {
                        String ratingResult = itemObj.getString("ratingresult");
                        String ratingResultValue = getRatingResultValue(ratingResult);
                        String ratingResultKey = itemBo.getItemControlKeyBo().getRatingResultKey();
                        // The text is set through the client view proxy on the generated label
                        // key, not through the model, so the displayed rating is not part of the
                        // bill data.
                        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                        proxy.setFieldProperty(ratingResultKey, "text", ratingResultValue);
                    }
                }
            }
        }
    }

    /**
     * 获取评级结果的值
     */
    public static String getRatingResultValue(String ratingResult) {
        // Only the PASS number maps to the "合格" text; every other value, including null or an
        // empty string, maps to "不合格". For example, an unrated row passed here would read as
        // failed, which is why callers only use it for rows they know are rated.
        return EmpSelfRatingReusltEnum.PASS.getNumber().equals(ratingResult) ? ResManager.loadKDString("合格", "EmpSelfAssessAppEditPlugin_0", "tdc-caqm-formplugin", new Object[0])
                : ResManager.loadKDString("不合格", "EmpSelfAssessAppEditPlugin_1", "tdc-caqm-formplugin", new Object[0]);
    }

    /**
     * Clears every existing row of the entry and recreates one row per capacity item, walking
     * groups and their items in list order, so the row order follows the capacity structure. The
     * batch is wrapped in beginInit and endInit, and updateView afterwards refreshes the entry on
     * the client.
     */
    private void setSelfAssEntity(String entryName, String abilityItem, String goalLevel) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(entryName);
        model.beginInit();
        // Columns are added as ability item, then goal level, and each addRow value array must
        // keep that same order.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField(abilityItem, new Object[0]);
        setter.addField(goalLevel, new Object[0]);
        List<CapacityGroupBo> groupBoList = CommonMethodLogic.getGroupBoList(this.getView());
        for (CapacityGroupBo groupBo : groupBoList) {
            for (CapacityItemBo itemBo : groupBo.getCapacityItems()) {
                // 设置能力项分录，目标等级为能力项包含的第一个等级。
                setter.addRow(new Object[]{itemBo.getItemId(),itemBo.getItemGrades().get(0).getItemGradeId()});
            }
        }
        model.batchCreateNewEntryRow(entryName, setter);
        model.endInit();
        this.getView().updateView(entryName);
    }

    /**
     * Title, certification name and layout visibility are set for every status. Only a pending
     * record then sets the expand/collapse state and counts ratings. That count runs with true
     * after initAutoControlVisible, because initAutoControlVisible hides every rating label and
     * the count then re-shows the labels of rated items; reversing the two would hide ratings
     * already given.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEmpSelfTitle();
        setCertificationName();
        setVisibleAndBgColor();
        String selfAssStatus = (String) this.getModel().getValue("selfassstatus");
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(selfAssStatus)) {// 待员工自评
            // 初始化显示自动化控件
            initAutoControlVisible();
            // 统计已评级数量
            countItemCompleted(true);
        }
    }

    /**
     * 初始化显示自动化控件
     */
    public void initAutoControlVisible() {
        // The first group starts expanded and all others start collapsed. An expanded group shows
        // its up icon and item flex panels, and a collapsed group shows its down icon and hides
        // them; groupClickAction relies on the down icon being visible to mean collapsed. Rating
        // labels start hidden and "please choose" labels start visible for every item, whatever
        // the group.
        List<CapacityGroupBo> groupBoList = CommonMethodLogic.getGroupBoList(this.getView());
        for (int i = 0; i < groupBoList.size(); i++) {
            CapacityGroupBo groupBo = groupBoList.get(i);
            // 获取注册key
            GroupControlKeyBo groupControlKeyBo = groupBo.getGroupControlKeyBo();
            // 设置分组向下图标为显示，向上图标为隐藏,除去第一组
            if (i == 0) {
                CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE, groupControlKeyBo.getUpIconKey());
                CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE, groupControlKeyBo.getDownIconKey());
            } else {
                CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE, groupControlKeyBo.getUpIconKey());
                CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE, groupControlKeyBo.getDownIconKey());
            }
            // 能力组显示,默认显示每个能力组
            CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE, groupControlKeyBo.getGroupSubFlexKey(), groupControlKeyBo.getGroupNameFlexKey(), groupControlKeyBo.getGroupFlexKey(),
                    groupControlKeyBo.getGroupDoneLabelKey());
            // 获取能力组下的能力项
            List<CapacityItemBo> capacityItems = groupBo.getCapacityItems();
            for (CapacityItemBo itemBo : capacityItems) {
                ItemControlKeyBo itemControlKeyBo = itemBo.getItemControlKeyBo();
                // 设置能力项的差别字段设置为显示和隐藏
                if (i == 0) { // 第一个能力组中的能力项，设置为自动化显示
                    CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE,
                            itemControlKeyBo.getRatingResultKey());
                    CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE,
                            itemControlKeyBo.getPleaseChooseLabelKey(), itemControlKeyBo.getItemFlexKey());
                } else { // 其余设置为显示请选择文案
                    CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE,
                            itemControlKeyBo.getItemFlexKey(), itemControlKeyBo.getRatingResultKey());
                    CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE,
                            itemBo.getItemControlKeyBo().getPleaseChooseLabelKey());
                }
                // 能力项公共显示
                CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE,
                        itemControlKeyBo.getRightIconKey(), itemControlKeyBo.getItemSubFlexKey(), itemControlKeyBo.getItemNameLabelKey());

            }
        }
    }

    /**
     * 设置自评名称
     */
    private void setEmpSelfTitle() {
        // The person's name fills the {0} placeholder of the localized title; the person value
        // must be set, since getString is called on it directly.
        DynamicObject person = (DynamicObject) this.getModel().getValue("person");
        String name = person.getString("name");
        Label nameLabel = (Label) this.getControl("namelabelap");
        nameLabel.setText(ResManager.loadKDString("{0}的认证申请", "EmpSelfAssessAppEditPlugin_2", "tdc-caqm-formplugin", name));
    }

    /**
     * 设置认证标准和级别名称，编辑界面和查看界面上均显示：标准名称-级别名称
     */
    private void setCertificationName() {
        // Both the edit label and the view label get the same text whatever the status, so
        // whichever layout is visible shows it. For example, a standard named "A" at a level named
        // "B" gives "A-B".
        DynamicObject cerstand = (DynamicObject) this.getModel().getValue("cerstand");
        String standName = cerstand.getString("name");
        String levelName = CommonMethodLogic.getCerLevel(this.getModel());
        Label standEditLabel = (Label) this.getControl("standeditabelap");
        Label standviewLabel = (Label) this.getControl("standviewtabelap");
        standEditLabel.setText(standName + "-" + levelName);
        standviewLabel.setText(standName + "-" + levelName);
    }

    /**
     * 设置编辑或查看布局控件visible和背景色
     */
    private void setVisibleAndBgColor() {
        // Each status shows one layout and hides the other. The "mtoolbarap" toolbar is hidden
        // only for done and stopped records. Only those two statuses change the header colour,
        // green for done and grey for stopped; a pending record keeps the default colours.
        String selfAssStatus = (String) this.getModel().getValue("selfassstatus");
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(selfAssStatus)) {// 待员工自评
            // 查看
            this.getView().setVisible(Boolean.FALSE, "labelhasass", "labelterass", "selfviewflex", "viewbodyflex", "fileviewflex");
            // 编辑
            this.getView().setVisible(Boolean.TRUE, "labelnoass", "selfeditflex", "editbodyflex", "fileeidtflex");
        } else if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfAssStatus)) {
            this.getView().setVisible(Boolean.FALSE, "labelnoass", "labelterass", "selfeditflex", "editbodyflex", "mtoolbarap", "fileeidtflex");
            this.getView().setVisible(Boolean.TRUE, "labelhasass", "selfviewflex", "viewbodyflex", "fileviewflex");
            // 改变背景色，成功，绿色
            changeColorByStatus("#E9F7EC");
        } else if (EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfAssStatus)) {
            this.getView().setVisible(Boolean.FALSE, "labelnoass", "labelhasass", "selfeditflex", "editbodyflex", "mtoolbarap", "fileeidtflex");
            this.getView().setVisible(Boolean.TRUE, "labelterass", "selfviewflex", "viewbodyflex", "fileviewflex");
            // 改变背景色为灰色
            changeColorByStatus("#f2f2f2");
        }
    }

    /**
     * 根据单据状态改变背景色
     *
     * @param color 如：绿色"#E9F7EC"，灰色"#f2f2f2"
     */
    private void changeColorByStatus(String color) {
        // The left and right labels get the same colour for both background ("bc") and foreground
        // ("fc"), while the head flex gets only a background colour. Each map is sent as control
        // metadata to the view.
        Map<String, Object> bgAndForeMap = new HashMap<>();
        bgAndForeMap.put("bc", color);
        bgAndForeMap.put("fc", color);
        this.getView().updateControlMetadata("leftlabel", bgAndForeMap);
        this.getView().updateControlMetadata("rightlabel", bgAndForeMap);
        Map<String, Object> foreMap = new HashMap<>();
        foreMap.put("bc", color);
        this.getView().updateControlMetadata("headflex", foreMap);
    }

    /**
     * 注册各个控件的点击事件
     */
    @Override
    public void click(EventObject evt) {
        // The standard link button opens the capacity tables. Keys of every other button, vector
        // or container go to clickAction, and clicks from any other kind of source are ignored.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if (HRStringUtils.equals("linkstandlabelap", key)) {
                CommonMethodLogic.showCapacityTables(this.getModel(), this.getView());
            } else {
                clickAction(key);
            }
        } else if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            clickAction(key);
        } else if (source instanceof Container) {
            String key = ((Container) source).getKey();
            clickAction(key);
        }
    }

    /**
     * Dispatch is by key prefix only; a key starting with neither "group" nor "item" does nothing.
     */
    private void clickAction(String key) {
        if (key.startsWith("group")) {// 能力组
            groupClickAction(key);
        } else if (key.startsWith("item")) {// 能力项
            itemClickAction(key);
        }
    }

    /**
     * CommUtils.getStringNumber takes the id part of the clicked key, which is compared with each
     * row's ability item id. The loop has no break, so every matching row opens its own modal. The
     * row's current rating, summary, attachments and the record status are passed so the popup can
     * show the current values.
     */
    private void itemClickAction(String key) {
        String itemId = CommUtils.getStringNumber(key);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject itemDyObj = ((DynamicObject) entryEntity.get(i)).getDynamicObject("abilityitem");
            String itemEntryId = itemDyObj.getString("id");
            if (itemId.equals(itemEntryId)) {
                String name = itemDyObj.getString("name");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("caqm_empselfassessapprt");
                Map<String, Object> customParams = showParameter.getCustomParams();
                // The callback id routes the popup result to closedCallBack on this plugin.
                showParameter.setCloseCallBack(new CloseCallBack(this, "caqmempselfassessmobaction"));
                // The popup gets the label keys built from the item id and returns them unchanged,
                // so closedCallBack knows which generated labels to update without searching
                // again.
                customParams.put("ratingResultKey", "itemratingresultlabel" + itemEntryId);//评级结果的key
                customParams.put("pleaseChooseKey", "itempleasechooselabel" + itemEntryId);//请选择的key
                customParams.put("abilityitemname", name);
                // The row index travels as a string and is parsed back with Integer.parseInt in
                // closedCallBack, so the entry must not be reordered while the popup is open.
                customParams.put("selfassindex", String.valueOf(i));
                customParams.put("ratingresult", ((DynamicObject) entryEntity.get(i)).getString("ratingresult"));
                customParams.put("selfsummary", ((DynamicObject) entryEntity.get(i)).getString("selfsummary"));
                // Attachments are passed as the list of their "fbasedataid_id" values rather than
                // the attachment objects.
                customParams.put("attachmentfield", ((DynamicObject) entryEntity.get(i)).getDynamicObjectCollection("attachmentfield").stream().map(a -> a.get("fbasedataid_id")).collect(Collectors.toList()));
                String selfAssStatus = (String) this.getModel().getValue("selfassstatus");
                customParams.put("selfassstatus", selfAssStatus);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * A group id missing from the deserialized map is ignored. The visible set from getVisibleBo
     * decides the direction: a visible down icon means the group is collapsed, so the click
     * expands it; otherwise the click collapses it.
     */
    private void groupClickAction(String key) {
        Map<String, CapacityGroupBo> groupBoMap = getGroupBoMap();
        String groupId = CommUtils.getStringNumber(key);
        if (groupBoMap.get(groupId) != null) {
            CapacityGroupBo groupBo = groupBoMap.get(groupId);
            String downIconKey = groupBo.getGroupControlKeyBo().getDownIconKey();
            VisibleBo visibleBo = CommonMethodLogic.getVisibleBo(this.getView());
            // 找到能力组下的能力项
            List<CapacityItemBo> capacityItems = groupBo.getCapacityItems();
            // Expanding first shows "please choose" for all items of the group and then calls
            // countItemCompleted(true), which swaps in the rating label for every rated item in
            // every group.
            if (visibleBo.getIsVisibleSet().contains(downIconKey)) { // 显示能力项
                for (CapacityItemBo capacityItemBo : capacityItems) {
                    ItemControlKeyBo itemControlKeyBo = capacityItemBo.getItemControlKeyBo();// 获取能力项控件的key
                    CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE,
                            itemControlKeyBo.getRatingResultKey());
                    CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE,
                            itemControlKeyBo.getPleaseChooseLabelKey(), itemControlKeyBo.getItemFlexKey());
                }
                CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE,
                        groupBo.getGroupControlKeyBo().getUpIconKey());
                CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE,
                        groupBo.getGroupControlKeyBo().getDownIconKey());
                // 统计已评级项目项,这里是能力组向下图标转向上图标，显示每个能力项的评级结果，而不是“请选择”文案控件
                countItemCompleted(true);
            } else {
                // Collapsing hides the item flex panels and rating labels and shows "please
                // choose", with no recount, so the group counter keeps its last value.
                for (CapacityItemBo capacityItemBo : capacityItems) {
                    ItemControlKeyBo itemControlKeyBo = capacityItemBo.getItemControlKeyBo();
                    CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE,
                            itemControlKeyBo.getRatingResultKey(), itemControlKeyBo.getItemFlexKey());
                    CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE,
                            itemControlKeyBo.getPleaseChooseLabelKey());
                }
                CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE,
                        groupBo.getGroupControlKeyBo().getUpIconKey());
                CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE,
                        groupBo.getGroupControlKeyBo().getDownIconKey());
            }
        }
    }

    /**
     * 从customParams拿groupBoMap
     */
    private Map<String, CapacityGroupBo> getGroupBoMap() {
        // The map is deserialized from the Base64 "groupBoMap" custom parameter on each call, so
        // every caller works on newly built objects and changes to them are not kept between
        // calls.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String groupBoMapStr = (String) customParams.get("groupBoMap");
        Map<String, CapacityGroupBo> groupBoMap = (Map<String, CapacityGroupBo>) SerializationUtils.deSerializeFromBase64(groupBoMapStr);
        return groupBoMap;
    }

    /**
     * 员工自评能力项弹窗回调，设置评级结果和员工自评总结
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        // A null or empty return map, as when the popup is closed without returning data, leaves
        // the record unchanged. The operation key chooses the action: "savedata" writes the
        // popup's values into the row, "cleanandclose" clears the rating and summary, and any
        // other key is ignored.
        super.closedCallBack(args);
        Map<String, Object> returnDataMap = (Map<String, Object>) args.getReturnData();
        if (CollectionUtils.isEmpty(returnDataMap)) {
            return;
        }
        String rowIndex = (String) returnDataMap.get("selfassindex");
        if (returnDataMap.get("operationKey").equals("savedata")) {
            String ratingResult = (String) returnDataMap.get("ratingresult");
            // A null rating on save keeps the row's existing rating, but the summary and the files
            // are always written, even when they are empty.
            if (ratingResult != null) {
                this.getModel().setValue("ratingresult", ratingResult, Integer.parseInt(rowIndex));
                setRatingResultOnAutoControl((String) returnDataMap.get("ratingResultKey"), ratingResult, (String) returnDataMap.get("pleaseChooseKey"));
            }
            String summary = (String) returnDataMap.get("selfsummary");
            this.getModel().setValue("selfsummary", summary, Integer.parseInt(rowIndex));
            this.getModel().setValue("attachmentfield", ((List<Object>) returnDataMap.get("attachmentfield")).toArray(), Integer.parseInt(rowIndex));
            // Called with false because the labels for this row have already been set above; only
            // the group counters need refreshing.
            countItemCompleted(false);
        } else if (returnDataMap.get("operationKey").equals("cleanandclose")) {
            // Clearing leaves the attachments as they are. The rating label is hidden and "please
            // choose" shown, so the cleared row shows the same state as a row never rated.
            this.getModel().setValue("ratingresult", null, Integer.parseInt(rowIndex));
            this.getModel().setValue("selfsummary", null, Integer.parseInt(rowIndex));
            CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE, (String) returnDataMap.get("ratingResultKey"));
            CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE, (String) returnDataMap.get("pleaseChooseKey"));
            countItemCompleted(false);
        }
    }

    /**
     * 将员工自评能力项中的评级结果设置到对应的文本控件上
     *
     * @param ratingResultKey 评级结果控件Key
     * @param ratingResult    评级结果
     * @param pleaseChooseKey 请选择提示控件key（"请选择>"控件）
     */
    private void setRatingResultOnAutoControl(String ratingResultKey, String ratingResult, String pleaseChooseKey) {
        // The label text is set before it is shown, so it never appears with the previous rating;
        // the "please choose" label is then hidden in its place.
        String ratingResultValue = getRatingResultValue(ratingResult);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(ratingResultKey, "text", ratingResultValue);
        CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE, ratingResultKey);
        CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE, pleaseChooseKey);
    }

    /**
     * 能力项已评级数量统计
     *
     * @param setRatingReusltFlag false:不注册评级结果数据。true:注册评级结果数据。
     */
    private void countItemCompleted(boolean setRatingReusltFlag) {
        // Only rows with a non-empty rating are kept, grouped by the group_id of their ability
        // item. The groupBoMap keys must use the same id strings, or a group always shows zero.
        // For example, a group of 4 items with 3 rated rows shows "(3/4)", and with all 4 rated
        // shows "(4/4)" and gets the darker font colour.
        Map<String, List<DynamicObject>> completeItemMap = this.getModel().getEntryEntity("selfassentry").stream()
                .filter(dynamicObject -> !HRStringUtils.isEmpty(dynamicObject.getString("ratingresult")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getDynamicObject("abilityitem").getString("group_id")));
        Map<String, CapacityGroupBo> groupBoMap = getGroupBoMap();
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        for (Map.Entry<String, CapacityGroupBo> entry : groupBoMap.entrySet()) {
            CapacityGroupBo groupBo = entry.getValue();
            String groupDoneLabelKey = groupBo.getGroupControlKeyBo().getGroupDoneLabelKey();
            int total = groupBo.getCapacityItems().size();// 能力组包含的能力项数量
            // The counter is first reset to zero, so a group with no rated rows still shows
            // "(0/total)" before the continue below.
            String value = "(0/" + total + ")";
            proxy.setFieldProperty(groupDoneLabelKey, "text", value);
            List<DynamicObject> completeItemObjList = completeItemMap.get(entry.getKey()); // 已评级的能力项
            if (CollectionUtils.isEmpty(completeItemObjList)) {
                continue;
            }
            int complete = completeItemObjList.size();
            value = "(" + complete + "/" + total + ")";
            proxy.setFieldProperty(groupDoneLabelKey, "text", value);
            if (total == complete) {
                Map<String, Object> map = new HashMap<>();
                map.put("fc", "#212121"); // 全部评级完成时改变字体颜色，提示已经完成评级
                this.getView().updateControlMetadata(groupDoneLabelKey, map);
            }
            // With the flag set, each item of the group shows its rating label if its row is rated
            // and "please choose" otherwise. Groups with no rated rows are skipped by the continue
            // above, so their labels are left as they are.
            if (setRatingReusltFlag) {
                List<CapacityItemBo> capacityItems = groupBo.getCapacityItems();
                Map<String, DynamicObject> completeItemsubMap = completeItemObjList
                        .stream().collect(Collectors.toMap(d -> d.getDynamicObject("abilityitem").getString("id"), p -> p));
                for (CapacityItemBo itemBo : capacityItems) {
                    String ratingResultKey = itemBo.getItemControlKeyBo().getRatingResultKey();
                    String pleaseChooseLabelKey = itemBo.getItemControlKeyBo().getPleaseChooseLabelKey();
                    DynamicObject completeObj = completeItemsubMap.get(itemBo.getItemId());
                    if (completeObj != null) {
                        String retingResult = completeObj.getString("ratingresult");
                        setRatingResultOnAutoControl(ratingResultKey,retingResult,pleaseChooseLabelKey);
                    }else {
                        CommonMethodLogic.setVisible(this.getView(), Boolean.FALSE, ratingResultKey);
                        CommonMethodLogic.setVisible(this.getView(), Boolean.TRUE, pleaseChooseLabelKey);
                    }
                }
            }
        }
    }

    /**
     * 提交前校验能力项评级结果是否已填写
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "submit_donothing" operation is checked. Rows whose rating is null are
        // collected by ability item name, and if there are any, the tip lists them and the
        // operation is cancelled so afterDoOperation sees no successful submit.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            // 提交的时候，检查是否评级结果为空,出现提示
            if (HRStringUtils.equals(operateKey, "submit_donothing")) {
                // 获取能力项分录能力项没有填写评级结果
                DynamicObjectCollection selfassColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("selfassentry");
                String emptySelf = selfassColl
                        .stream()
                        .filter(selfinfo -> selfinfo.get("ratingresult") == null)
                        .map(selfinfo -> selfinfo.getString("abilityitem.name"))
                        .collect(Collectors.joining(","));
                if (!HRStringUtils.isEmpty(emptySelf)) {
                    // Names are joined with commas and then split again. With more than three,
                    // only the first three are kept: A,B,C,D becomes "A,B,C...".
                    String[] spiltChar = emptySelf.split(",");
                    if (spiltChar.length > 3) {
                        emptySelf = spiltChar[0] + "," + spiltChar[1] + "," + spiltChar[2] + "...";
                    }
                    this.getView().showTipNotification(
                            MessageFormat.format(
                                    ResManager.loadKDString("请填写“{0}”后的评级结果，然后再提交。", "EmpSelfAssessPlugin_0",
                                            "tdc-caqm-formplugin", new Object[0]),
                                    emptySelf));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * After a successful submit, the activity tied to the record's "instanceid" is consented to
     * and the view is then closed. A failed or cancelled submit leaves the form open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperateKey().equals("submit_donothing")) {
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                ACTV_EXTSERVICE.consentActv(this.getModel().getDataEntity().getLong("instanceid"));
                this.getView().close();
            }
        }
    }
}
