package kd.tdc.caqm.formplugin.web.workbench;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.CerAppHomeApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.workBench.PremInfoInterface;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealDealStatusEnum;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;
import kd.tdc.caqm.common.utils.CommUtils;

public class CerToDoListBoardPlugin extends GridContainerPlugin {

    private static final Log logger = LogFactory.getLog(CerToDoListBoardPlugin.class);
    private final QualApplicationService QUAL_SERVICE = new QualApplicationService();
    private final ArrangeApplicationService APPLYARR_SERVICE = new ArrangeApplicationService();

    private final AppealDealApplicationService APPEALDEAL_SERVICE = new AppealDealApplicationService();

    private final AppealArrangeApplicationService APPEALRRANGE_SERVICE = new AppealArrangeApplicationService();

    private final CerAppHomeApplicationService cerAppHomeApplicationService = new CerAppHomeApplicationService();
    public static final String QUAL_EXAM_LABEL = "qualexamlabel";
    public static final String ARRANGE_EXAM_LABEL = "arrangeexamlabel";
    public static final String APPEAL_DEAL_LABEL = "appealdeallabel";
    public static final String APPEAL_ARRANGE_LABEL = "appealarrangelabel";
    /**
     * 分隔符
     */
    public  static final String  SPLIT_FLAG="@@";
    /**
     * The pool is static, so every instance of this board shares it.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("CerToDoListBoardThreadpool", 1, 4);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Label qualExamLabel = this.getView().getControl(QUAL_EXAM_LABEL);
        qualExamLabel.addClickListener(this);
        Label arrangeExamLabel = this.getView().getControl(ARRANGE_EXAM_LABEL);
        arrangeExamLabel.addClickListener(this);

        Label appealDealLabel = this.getView().getControl(APPEAL_DEAL_LABEL);
        appealDealLabel.addClickListener(this);
        Label appealArrangeLabel = this.getView().getControl(APPEAL_ARRANGE_LABEL);
        appealArrangeLabel.addClickListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IPageCache parentpageCache = this.getView().getParentView().getPageCache();
        statEveryBillsLabel(parentpageCache);
    }

    /***
     * 统计各个待办
     * @param parentpageCache
     */
    private void statEveryBillsLabel(IPageCache parentpageCache) {
        // The code below splits each value on SPLIT_FLAG, taking part 0 as the label key and part
        // 1 as the parent page-cache key.
        Map<PremInfoInterface,String> map=new HashMap<>(8);
        map.put(QUAL_SERVICE, CommUtils.appendStr(QUAL_EXAM_LABEL,SPLIT_FLAG,"caqm_qualexamine"));
        map.put(APPLYARR_SERVICE, CommUtils.appendStr(ARRANGE_EXAM_LABEL,SPLIT_FLAG,"caqm_examschedule"));
        map.put(APPEALDEAL_SERVICE, CommUtils.appendStr(APPEAL_DEAL_LABEL,SPLIT_FLAG,"caqm_appealdealbill"));
        map.put(APPEALRRANGE_SERVICE, CommUtils.appendStr(APPEAL_ARRANGE_LABEL,SPLIT_FLAG,"caqm_appealarrange"));

        List<Future<Map<String,String>>> futureList=new ArrayList<>(8);
        // 与futureList一一对应的标签名
        List<String> futureLabelList=new ArrayList<>(8);
        for(Map.Entry<PremInfoInterface,String> entry:map.entrySet()){
            String labelName=null;
            String cacheStr = null;
            if(entry.getValue().contains(SPLIT_FLAG)){
                String[] split = entry.getValue().split(SPLIT_FLAG);
                cacheStr = parentpageCache.get(split[1]);
                labelName=split[0];
            }

            // An entity whose permission info is not cached gets no task, and its label keeps
            // whatever text it already had.
            if(HRStringUtils.isEmpty(cacheStr)){
                logger.error("entity:{} PermInfoBo is null",entry.getValue().split(SPLIT_FLAG)[1]);
                continue;
            }
            PermInfoBo infoBo = (PermInfoBo)  SerializationUtils.deSerializeFromBase64(cacheStr);
            // The label key is passed to the task so its one-entry result map is keyed by that
            // label.
            Future<Map<String,String>> future = THREAD_POOL.submit(new ToDoListBoard(entry.getKey(), HRStringUtils.isEmpty(labelName)?entry.getValue():labelName, infoBo));
            futureList.add(future);
            futureLabelList.add(HRStringUtils.isEmpty(labelName)?entry.getValue():labelName);
        }
        List<String> entryNumList = map.values().stream().collect(Collectors.toList());
        for(int i=0;i<entryNumList.size();i++){
            // Walks the map values a second time and recovers the label key, which is then looked
            // up in futureLabelList to find its task.
            String entryNum = entryNumList.get(i).contains(SPLIT_FLAG)?entryNumList.get(i).split(SPLIT_FLAG)[0]:entryNumList.get(i);

            int futureIndex = futureLabelList.indexOf(entryNum);
            // A negative index means the label was skipped in the first loop, for lack of cached
            // permission info.
            if(futureIndex < 0) {
                logger.error("entryNumList size {} bigger than futureList size {}, plase check data", entryNumList.size(), futureList.size());
                continue;
            }
            Future<Map<String, String>> mapFuture = futureList.get(futureIndex);
            try {
                // get() blocks until that query finishes, so beforeBindData waits for all
                // submitted tasks. A failed or interrupted task is only logged, and its label is
                // left unchanged.
                Map<String, String> entryMap = mapFuture.get();
                this.setText(entryNum,entryMap.get(entryNum));
            } catch (InterruptedException interruptedException) {
                logger.info("statEveryBillsLabel method InterruptedException:"+interruptedException.getMessage());
            } catch (ExecutionException executionException) {
                logger.info("statEveryBillsLabel method:"+executionException.getMessage());
            }
        }
    }

    /**
     * At most one label key matches, so listShowParameter is set once, and an unrecognised source
     * opens nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control)evt.getSource();
        String key = sControl.getKey();

        ListShowParameter listShowParameter=null;
        if(QUAL_EXAM_LABEL.equals(key)) {
            listShowParameter = cerAppHomeApplicationService.showNumHyperClick("caqm_qualexamine", Maps.newHashMap(), null,this.getView());
        }

        if(ARRANGE_EXAM_LABEL.equals(key)){
            listShowParameter =  cerAppHomeApplicationService.showNumHyperClick("caqm_examschedule", Maps.newHashMap(), null,this.getView());
        }

        if(APPEAL_DEAL_LABEL.equals(key)){
            listShowParameter =  cerAppHomeApplicationService.showNumHyperClick("caqm_appealdealbill", Maps.newHashMap(),
                    Lists.newArrayList(AppealDealStatusEnum.SUBMIT_NO.getNumber()),this.getView());
        }

        if(APPEAL_ARRANGE_LABEL.equals(key)){
            listShowParameter =  cerAppHomeApplicationService.showNumHyperClick("caqm_appealarrange", Maps.newHashMap(), null,this.getView());
        }

        if(listShowParameter!=null){
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 设置标签显示
     * @param controlKey
     * @param text
     */
    private void setText(String controlKey, String text) {
        Label label = this.getView().getControl(controlKey);
        label.setText(text);
    }

    /**
     * A pool task that runs one service's permission-filtered query and returns a single-entry map
     * from its label key to the row count as a string. For example, a query returning 3 rows for
     * qualexamlabel yields {"qualexamlabel": "3"}.
     */
    static  class ToDoListBoard implements Callable<Map<String,String>> {
        /**
         * 业务接口，查询数据
         */
        private PremInfoInterface premInfoInterface;
        /**
         * 返回结果对应的标签标识
         */
        private String labelName;

        /**
         * 权限信息
         */
        private PermInfoBo infoBo;

        public ToDoListBoard(PremInfoInterface premInfoInterface,
                             String labelName,
                             PermInfoBo infoBo){
            this.premInfoInterface=premInfoInterface;
            this.labelName=labelName;
            this.infoBo=infoBo;
        }

        @Override
        public Map<String, String> call() throws Exception {
            // Only the number of ids is used; the ids themselves are dropped.
            List<Long> ids = queryIds(premInfoInterface,infoBo);
            Map<String,String> resultMap=new HashMap<>(4);
            resultMap.put(labelName,String.valueOf(ids.size()));
            return resultMap;
        }

        private List<Long> queryIds(PremInfoInterface premInfoInterface,PermInfoBo infoBo) {
            // Only id and billno are selected, since the caller needs just the row count.
            DynamicObject[] qualExamInfos = premInfoInterface.queryByPermInfo("id,billno", infoBo);

            return Arrays.stream(qualExamInfos).map(qualExam->qualExam.getLong("id")).collect(Collectors.toList());
        }
    }
}
