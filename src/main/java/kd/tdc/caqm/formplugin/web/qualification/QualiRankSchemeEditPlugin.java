/*
 * Edits a qualification rank scheme whose ranks are rows of the qualirankentry entry. rankindex is
 * kept equal to each row's 1-based position after bind, add, delete and move, and newentry is
 * refused once 100 rows exist. On save and the three change-confirmation operations, every row
 * must have a number and a name; if so, the names are joined into rankinfo, otherwise the
 * operation is cancelled. After one of those operations succeeds, the DataEntityCacheManager
 * entries for t_caqm_qualirankentry are removed.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 资质等级方案
 *
 */
public class QualiRankSchemeEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置顺序号
        setOrderValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //行数达到100时取消操作
        if ("newentry".equals(formOperate.getOperateKey()) && isMaxRow()) {
            args.setCancel(true);
        }
        //保存时
        if ("save".equals(formOperate.getOperateKey()) || "confirmchange".equals(formOperate.getOperateKey()) || "auditconfirmchange".equals(formOperate.getOperateKey())|| "confirmchangenoaudit".equals(formOperate.getOperateKey())) {
            //编码、名称判空
            boolean isNotEmpty = checkRankInfo();
            // checkRankInfo has already shown the tip on failure; rankinfo is rewritten only when
            // the check passes, before the save proceeds.
            if(isNotEmpty){
                setRankInfo();
            }else{
                args.setCancel(true);
            }

        }
    }

    /**
     * 校验等级编码、名称不为空
     */
    private boolean checkRankInfo() {
        // Collects missing field labels into a set, so many blank rows still report each label
        // once. The labels are quoted and joined with "、", for example “等级编码”、“等级名称”, in set
        // iteration order. It returns true when nothing is missing, including when there are no
        // rows.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("qualirankentry");
        String defeatedControlName = "";
        Set<String> errorControlName = new HashSet<>(4);
        for (DynamicObject dynamicObject : entryEntity) {
            String entryNumber = dynamicObject.getString("ranknumber");
            String entryName = dynamicObject.getString("rankname");
            if (StringUtils.isEmpty(entryNumber)) {
                errorControlName.add(ResManager.loadKDString("等级编码", "QualiRankSchemeEditPlugin_5", "tdc-caqm-formplugin"));
            }
            if (StringUtils.isEmpty(entryName)) {
                errorControlName.add(ResManager.loadKDString("等级名称", "QualiRankSchemeEditPlugin_6", "tdc-caqm-formplugin"));
            }
        }
        if (!CollectionUtils.isEmpty(errorControlName)) {
            Iterator<String> iterator = errorControlName.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                if (index == 0) {
                    defeatedControlName = CommUtils.appendStr("“", iterator.next(), "”");
                } else {
                    defeatedControlName = CommUtils.appendStr(defeatedControlName, "、", "“", iterator.next(), "”");
                }
                index++;
            }
        }
        boolean isNotEmpty = StringUtils.isNotEmpty(defeatedControlName);
        if (isNotEmpty) {
            getView().showTipNotification(
                MessageFormat.format(ResManager.loadKDString("{0}不能为空", "QualiRankSchemeEditPlugin_1", "tdc-caqm-formplugin"),
                        defeatedControlName));
        }
        return !isNotEmpty;
    }

    /**
     * 分录行数是否达到上限
     */
    private boolean isMaxRow() {
        // The limit counts existing rows, so the check fires at 100 or more.
        boolean isMaxRow = getModel().getEntryEntity("qualirankentry").getRowCount() >= 100;
        if (isMaxRow) {
            getView().showTipNotification(ResManager.loadKDString("已超过最大行数", "QualiRankSchemeEditPlugin_2", "tdc-caqm-formplugin"));
        }
        return isMaxRow;
    }

    /**
     * 设置rank info
     */
    private void setRankInfo() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("qualirankentry");
        String rankInfo = "";
        // Names are joined with "；"; for example, rows A, B and C give "A；B；C".
        for (int i = 0; i < entryEntity.size(); i++) {
            String entryName = entryEntity.get(i).getString("rankname");
            if (StringUtils.isNotEmpty(entryName)) {
                rankInfo = i == 0 ? entryName : CommUtils.appendStr(rankInfo, "；", entryName);
            }
        }
        getModel().setValue("rankinfo", rankInfo);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("moveentrydown".equals(operateKey) || "moveentryup".equals(operateKey)) {
            //设置顺序号
            setOrderValue();
        }
        // 保存后删除dt中缓存的数据
        boolean isSave = "save".equals(operateKey);
        boolean isConfirmChange = "confirmchange".equals(operateKey);//完成变更
        boolean auditConfirmChange = "auditconfirmchange".equals(operateKey);//提交变更
        boolean confirmChangeNoaudit = "confirmchangenoaudit".equals(operateKey);//提交变更
        // The cache is cleared only after a successful save or change confirmation, not after a
        // failed one.
        if ((isSave || isConfirmChange || auditConfirmChange || confirmChangeNoaudit) && args.getOperationResult().isSuccess()) {
            // 清除dt缓存
            DataEntityCacheManager manager = new DataEntityCacheManager("t_caqm_qualirankentry");
            manager.removeByDt();
        }
    }

    /**
     * 新增操作后事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        setOrderValue();
    }

    /**
     * 删除行事件
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        setOrderValue();
    }

    /**
     * 设置顺序号
     */
    private void setOrderValue() {
        // Numbers rows from 1; for example, after the middle of three rows is deleted, the
        // remaining two become 1 and 2.
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("qualirankentry");
        for (int i = 0; i < dynamicObjects.size(); i++) {
            getModel().setValue("rankindex", i + 1, i);
        }
    }
}
