/*
 * Edits a certificate material record. On binding, a form service sets the page state. Only status
 * "A" keeps the save button visible and the attachment field editable, and the change buttons are
 * hidden in every case. Choosing a file type clears the submit type and narrows its dropdown.
 * After a successful save, close, confirmchange or confirmchangenoaudit, the file-mapping record
 * of the first attachment is copied once for each listed business object found in
 * bos_entityobject. Each copy points at that object, so the same file is mapped to each of them.
 */
package kd.tdc.caqm.formplugin.web.database;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.domain.apply.enums.SubmitTypeEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;

public class CertificateMaterialEditPlugin extends HRDataBaseEdit {


    private static final Log logger = LogFactory.getLog(CertificateMaterialEditPlugin.class);

    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    /**
     * 附件映射需同步到的业务对象
     **/

    private static final String[] bizObjStrArr = {"caqm_cerapplybill", "caqm_empapplybill", "caqm_qualexamine", "caqm_cerexamine", "caqm_cerresolution"};

    /**
     * 绑定数据
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 动态页面控制
        String formId = this.getView().getFormShowParameter().getFormId();
        // The form service sets the page state first; the status below is read from the model only
        // after that call returns.
        FORM_SERVICE.setPageStatus(formId, this.getModel());
        String dataStatus = (String) this.getModel().getValue("status");
        // Any status other than "A", including null, hides the save button and locks the
        // attachment field.
        if ("A".equals(dataStatus)) {
            this.getView().setVisible(Boolean.TRUE, "btnsave");
            this.getView().setEnable(Boolean.TRUE, "materialattach");
        } else {
            this.getView().setVisible(Boolean.FALSE, "btnsave");
            this.getView().setEnable(Boolean.FALSE, "materialattach");
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnchange", "btnconfirechange"});
    }

    /**
     * 文件类型变化时清空提交方式，并根据文件类型的值设置提交方式的下拉选择值
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("filetype".equals(name)) {
            // The submit type is cleared before its options change, so a value that is no longer
            // offered cannot stay selected.
            this.getModel().setValue("submittype", null);
            String fileTypeValue = (String) this.getModel().getValue("filetype");
            setSubmitTypeByFileType(fileTypeValue);
        }
    }

    /**
     * 根据文件类型的值设置提交方式的下拉选择值
     */
    private void setSubmitTypeByFileType(String fileTypeValue) {
        // Both options start in the list, online at index 0 and offline at index 1, and the switch
        // removes them by index, so the order of these two adds matters. File types "2" and "3"
        // keep only offline, "4" keeps only online, and "1" or any other value keeps both.
        List<ComboItem> comboItems = new ArrayList<>();
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("线上提交", "CertificateMaterialEditPlugin_5", "tdc-caqm-formplugin", new Object[0])), SubmitTypeEnum.ONLINE_SUBMISSION.getNumber()));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("线下提交", "CertificateMaterialEditPlugin_6", "tdc-caqm-formplugin", new Object[0])), SubmitTypeEnum.OFFLINE_SUBMISSION.getNumber()));
        // A null file type is mapped to "" because switching on a null String throws a
        // NullPointerException; it then reaches default and keeps both options.
        switch (fileTypeValue == null ? "" : fileTypeValue) {
            case "1": {
                 break;
            }
            case "2":{
                comboItems.remove(0);
                break;
            }
            case "3":{
                comboItems.remove(0);
                break;
            }
            case "4":{
                comboItems.remove(1);
                break;
            }
            default:
                break;
        }
        ComboEdit comboEdit = this.getControl("submittype");
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        boolean opResult = afterDoOperationEventArgs.getOperationResult().isSuccess();
        // The copy runs only when the operation succeeded and its key is one of these four; a
        // failed save or any other operation copies nothing.
        boolean isThisKey = opKey.equals("save") || opKey.equals("close") || opKey.equals("confirmchange") || opKey.equals("confirmchangenoaudit");
        //只有执行该些按钮才能生效
        if (opResult && isThisKey) {
            //复制数据
            bakUploadMapingData(bizObjStrArr);
        }
    }


    /**
     * Copies the attachment's source mapping into one mapping for each entity in bizObjArr that
     * exists in bos_entityobject, and saves them all in one call. If there are no attachments, or
     * none of the entities is found, nothing is saved.
     */
    private void bakUploadMapingData(String[] bizObjArr) {
        DynamicObjectCollection materialattach = getModel().getDataEntity().getDynamicObjectCollection("materialattach");
        if (materialattach.size() == 0) {
            return;
        }
        // Only the first attachment row is mapped; any further rows in materialattach are not
        // copied.
        DynamicObject attachDy = ((DynamicObject) materialattach.get(0)).getDynamicObject("fbasedataid");
        HRBaseServiceHelper billFileMapHelper = new HRBaseServiceHelper("bos_bill_file_mapping");
        HRBaseServiceHelper entityobjectHelper = new HRBaseServiceHelper("bos_entityobject");
        // The source mapping for this attachment; its values are copied into each target built
        // below.
        DynamicObject dynamicObject = billFileMapHelper.loadDynamicObject(new QFilter[]{new QFilter("attpkid", QCP.equals, attachDy.getPkValue())});
        DynamicObject[] entityObj = entityobjectHelper.query("id,number", new QFilter[]{new QFilter("number", QCP.in, bizObjArr)});
        if (ArrayUtils.isEmpty(entityObj)) {
            return;
        }
        // There is one slot for each found entity, and the loop fills every slot before the save.
        DynamicObject[] bakDyArr = new DynamicObject[entityObj.length];
        for (int index = 0; index < entityObj.length; index++) {
            // A copy saved before for this entity is updated; otherwise the copy starts from a new
            // empty object. bizobj is set after copying so the copied value does not overwrite it.
            DynamicObject newDy = billFileMapHelper.loadDynamicObject(new QFilter[]{new QFilter("attpkid", QCP.equals, attachDy.getPkValue()), new QFilter("bizobj", QCP.equals, entityObj[index].getPkValue())});
            newDy = newDy == null ? billFileMapHelper.generateEmptyDynamicObject() : newDy;
            HRDynamicObjectUtils.copy(dynamicObject, newDy);
            newDy.set("bizobj", entityObj[index]);
            bakDyArr[index] = newDy;
        }
        // All copies, new and updated, are saved together in one call.
        billFileMapHelper.save(bakDyArr);
    }

}
