/*
 * Edit plugin for a reconsideration bill that switches the page between its not-started, completed
 * and stopped layouts. beforeBindData shows status labels and panels according to resostatus, and
 * collapses the personal material and attachment sections. afterBindData sets their arrows to the
 * collapsed state. registerListener hooks the arrow vectors, and click swaps each down/up pair and
 * shows or hides the matching section.
 */
package kd.tdc.caqm.formplugin.app.examine;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;

/**
 * <p>
 * 认证复议 申请单编辑页
 * 概述 正在进行/已完成页面切换
 */
public class CerResolutionAppPlugin extends HRDataBaseEdit {

    /**
     * 尚未复议
     */
    private static final String RESO_NO = "noreso";
    /**
     * 复议完成
     */
    private static final String RESO_DONE = "donereso";
    /**
     * 停止复议
     */
    private static final String RESO_STOP = "stopreso";

    /**
     * 注册按钮、控件点击的监听
     *
     * @param e 动作
     */
    @Override
    public void registerListener(EventObject e) {
        // Each vector found here is given this plugin as its click listener, so its presses reach
        // click below.
        super.registerListener(e);

        // 个人认证材料 放下、收起
        Vector empSelfDownVector = (Vector) this.getView().getControl("empselfdownvector");
        empSelfDownVector.addClickListener(this);

        Vector empSelfUpVector = (Vector) this.getView().getControl("empselfupvector");
        empSelfUpVector.addClickListener(this);

        // 个人材料清单 放下、收起
        Vector materialDownVector = (Vector) this.getView().getControl("materialdownvector");
        materialDownVector.addClickListener(this);

        Vector materialUpVector = (Vector) this.getView().getControl("materialupvector");
        materialUpVector.addClickListener(this);

        // 考核信息 放下、收起
        Vector examInfoVector = (Vector) this.getView().getControl("examinfovector");
        examInfoVector.addClickListener(this);

    }

    /**
     * 绑定数据前，主要布局:三种状态切换展示
     *
     * @param e 动作
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        DynamicObject resoInfo = this.getModel().getDataEntity();
        // A status that matches none of the three enum numbers leaves label and panel visibility
        // as designed, apart from the section collapse at the end.
        String resoStatus = resoInfo.getString("resostatus");

        // 尚未复议，可见
        if (ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {

            // 复议完成和停止复议不可见
            this.getView().setVisible(Boolean.FALSE, RESO_DONE, RESO_STOP, "doneresopanel");
            this.getView().setVisible(Boolean.TRUE, "noresopanel");
        }

        // 复议完成
        if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoStatus)) {

            // 尚未复议和停止复议不可见，复议完成可见
            this.getView().setVisible(Boolean.FALSE, RESO_NO, RESO_STOP, "noresopanel");
            this.getView().setVisible(Boolean.TRUE, "doneresopanel");
        }


        // 停止复议
        if (ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoStatus)) {

            // 尚未复议和复议完成不可见
            this.getView().setVisible(Boolean.FALSE, RESO_NO, RESO_DONE);

            // A stopped reconsideration reuses the other two panels: with no resoresult the
            // not-started panel shows, otherwise the completed one; the stopreso label itself is
            // not toggled here.
            String resoResult = resoInfo.getString("resoresult");
            // 复议结果为空展示：尚未复议；否则：复议完成
            if (HRStringUtils.isEmpty(resoResult)) {
                this.getView().setVisible(Boolean.TRUE,"noresopanel");
                this.getView().setVisible(Boolean.FALSE,"doneresopanel");
            }else{
                this.getView().setVisible(Boolean.FALSE,"noresopanel");
                this.getView().setVisible(Boolean.TRUE,"doneresopanel");
            }
        }

        // 默认全都关闭
        this.getView().setVisible(Boolean.FALSE, "empselfpanel", "attachmentpanelap");
    }

    /**
     * Hides each up arrow and shows each down arrow, matching the sections that beforeBindData
     * left collapsed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 默认开启上、关闭下
        openCloseVector("empselfupvector", "empselfdownvector");
        openCloseVector("materialupvector", "materialdownvector");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Keys other than the four arrow keys change nothing in this handler.
        Control sControl = (Control) evt.getSource();
        String key = sControl.getKey();

        // 个人认证材料触发
        if (HRStringUtils.equals("empselfdownvector", key)) {

            // Down arrow: expand the personal material section and swap it for the up arrow; the
            // up arrow reverses both steps.
            openCloseVector("empselfdownvector", "empselfupvector");
            this.getView().setVisible(Boolean.TRUE, "empselfpanel");
        } else if (HRStringUtils.equals("empselfupvector", key)) {

            openCloseVector("empselfupvector", "empselfdownvector");
            this.getView().setVisible(Boolean.FALSE, "empselfpanel");
        }

        // 个人材料清单触发
        if (HRStringUtils.equals("materialdownvector", key)) {

            // The attachment list follows the same down/up swap as the personal material section.
            openCloseVector("materialdownvector", "materialupvector");
            this.getView().setVisible(Boolean.TRUE, "attachmentpanelap");
        } else if (HRStringUtils.equals("materialupvector", key)) {

            openCloseVector("materialupvector", "materialdownvector");
            this.getView().setVisible(Boolean.FALSE, "attachmentpanelap");
        }

    }

    /**
     * 打开-关闭
     *
     * @param clickVector 点击的，设为false;隐藏
     * @param otherClick  另一个，设为true;展示
     */
    private void openCloseVector(String clickVector, String otherClick) {

        // Argument order matters: the first key is hidden and the second is shown.
        this.getView().setVisible(Boolean.FALSE, clickVector);
        this.getView().setVisible(Boolean.TRUE, otherClick);
    }
}
