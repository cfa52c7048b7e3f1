/*
 * Fills an entry grid of capacity items that belong to one capacity group, and keeps that grid
 * editable through a multi-select F7 field. On creation, rows come from Base64-serialized
 * CapItemInfo objects in the custom parameters. Each item's newline-separated group path is stored
 * in this page's cache, so that clicking the group-text cell can switch between the group name and
 * the full path. Before the F7 opens, filters are built from values the root page cached in the
 * session. After a selection, rows are inserted below the current row. The callbacks only fire
 * once registerListener has attached this plugin to the controls.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;

public class QuaStdRankCapItemEdit extends AbstractFormPlugin implements CellClickListener,
		AfterF7SelectListener, BeforeF7SelectListener,QualiStandardConstants {

	/**
	 * Prefix for this page's cache keys that hold an item's original group path; the full key is
	 * the prefix plus the item id, e.g. "oriInheritPathName-42".
	 */
	private static final String ORI_INHERIT_PATH_NAME = "oriInheritPathName-";
	private static final String CAPACITY_ITEM_F7 = "capacityitemf7";
	private static final String GROUP = "group";
	private final QuaStandardFormService quaStandardFormService =
			(QuaStandardFormService) ServiceFactory.getService(QuaStandardFormService.class);
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// levelOneGroupId must be present; a missing value fails in toString before anything is
		// set.
		Long capacityGroupId = Long.valueOf(customParams.get("levelOneGroupId").toString());
		// Both assessment flags fall back to false when their parameters are absent.
		Boolean isSelfAssess = (Boolean) Optional.ofNullable(customParams.get("isselfassess")).orElse(Boolean.FALSE);
				
		Boolean isExaminerAssess = (Boolean) Optional.ofNullable(customParams.get("isexaminerassess"))
				.orElse(Boolean.FALSE);
		// capacityItems is required and must deserialize to a list of CapItemInfo.
		List<CapItemInfo> capacityItemList = (List<CapItemInfo>) SerializationUtils.deSerializeFromBase64(
				customParams.get("capacityItems").toString());
		getModel().setValue("capacitygroup", capacityGroupId);
		getModel().setValue("isselfassess", isSelfAssess);
		getModel().setValue("isexaminerassess", isExaminerAssess);
		// 扩展字段赋值
		IFormView standView = getView().getParentView() != null && getView().getParentView().getParentView() != null ?
				getView().getParentView().getParentView() : null;
		String groupextend = null;
		String itemextend = null;
		// A groupExtendJson parameter takes precedence over the cache. In that case itemextend
		// stays null here and is later taken from the item maps; both cache values are read only
		// when the parameter is absent.
		if (customParams.get("groupExtendJson") != null) {
			groupextend = (String) customParams.get("groupExtendJson");
		} else if (standView != null) {
			groupextend = (String) standView.getPageCache().get("groupExtendJson");
			itemextend = (String) standView.getPageCache().get("itemExtendJson");
		}
		// Header-level extended fields pass Integer.MAX_VALUE in the index position, whereas the
		// item rows below pass their row index i.
		QuaStandardFormService.setExtendFieldViewValue(groupextend, this, customParams, Integer.MAX_VALUE);
		if (!HRCollUtil.isEmpty(capacityItemList)) {
			// Existing rows are cleared first, so entryRow[i] lines up with
			// capacityItemList.get(i).
			getModel().deleteEntryData("entryentity");
			int[] entryRow = getModel().batchCreateNewEntryRow("entryentity", capacityItemList.size());
			// Read after capacitygroup was set above, so it holds the loaded group object that the
			// per-row type check reads.
			DynamicObject capacityGroupDynObj =
					getModel().getDataEntity().getDynamicObject("capacitygroup");
			for (int i = 0; i < capacityItemList.size(); i++) {
				CapItemInfo capItemInfo = capacityItemList.get(i);
				Long capacityItemId = capItemInfo.getCapItemId();
				String oriInheritPathName = capItemInfo.getGroupInheritPathName();
				String shortGroupName = this.getShortGroupName(oriInheritPathName);
				// The full path is cached here because the grid only shows the short name, and
				// cellClick needs the full path later.
				this.getPageCache().put(ORI_INHERIT_PATH_NAME + capacityItemId, oriInheritPathName);
				getModel().setValue("capacityitem", capacityItemId, entryRow[i]);
				getModel().setValue("capacitygrouptxt", shortGroupName, entryRow[i]);

				// 设置能力素质扩展字段的值
				Map<String, Object> itemMap = capItemInfo.getItemMap();
				// itemextend is taken from the first item map that carries one, and is then reused
				// for every later row.
				if (HRStringUtils.isEmpty(itemextend) && itemMap != null && itemMap.get("itemExtendJson") != null) {
					itemextend = (String) itemMap.get("itemExtendJson");
				}
				QuaStandardFormService.setExtendFieldViewValue(itemextend, this, itemMap, i);

			// 能力项组类型为"1"时，设置能力素质分录字段的值
			String capacityGroupType = capacityGroupDynObj.getString("type");
			if (HRStringUtils.equals("1", capacityGroupType)) {
					Long capacityItemEntryId = capItemInfo.getCapItemEntryId();
					getModel().setValue("capaitementry", capacityItemEntryId, entryRow[i]);
			}
			}
		}
	}

	/**
	 * 从根页面的pagecache中获取值
	 * @param cacheKey 键
	 * @return 值
	 */
	private String getValueFromRootPageCache(String cacheKey){
		// Returns null when there is no rootPageId parameter or the session has no cache for that
		// page id.
		Object rootPageIdObj = getView().getFormShowParameter().getCustomParams().get("rootPageId");
		if(rootPageIdObj == null){
			return null;
		}
		IPageCache rootPageCache = SessionManager.getCurrent().getPageCache(rootPageIdObj.toString());
		if(rootPageCache == null){
			return null;
		}
		return rootPageCache.get(cacheKey);
	}


	private String getShortGroupName(String oriInheritPathName) {
		String inheritPathName;
		// "A\nB\nC" gives "C", and "A" stays "A". A separator at index 0, as in "\nA", is not
		// above 0, so that path becomes "/A".
		int lastIndexOfSep = oriInheritPathName.lastIndexOf("\n");
		if (lastIndexOfSep > 0) {
			inheritPathName = oriInheritPathName.substring(lastIndexOfSep + 1);
		} else {
			inheritPathName = oriInheritPathName.replaceAll("\n", "/");
		}
		return inheritPathName;
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		// Calls the service method that shows or hides the flex container under the entry grid;
		// the view-status lock below runs after it.
		super.beforeBindData(e);
		//显示或隐藏分录下放图片的容器
		quaStandardFormService.setEmptyTipsFlexVisible(getView());
		//查看态下将控件全部设为不可编辑
		if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getView().setEnable(Boolean.FALSE, "isselfassess", "isexaminerassess", "entryentity",
			"emptytipsflex");
			// In view status the two flags, the grid and the empty-tips container are disabled,
			// and operationcolumnap is hidden.
			this.getView().setVisible(Boolean.FALSE, "operationcolumnap");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		//打开了选择器后自动触发
		if ("opencapacityitemf7".equals(operateKey) && args.getOperationResult().isSuccess()) {
			MulBasedataEdit capItemF7 = getControl(CAPACITY_ITEM_F7);
			capItemF7.click();
		}
		if("viewdetail".equals(operateKey)&&args.getOperationResult().isSuccess()){
			// The detail form opens for the grid's current row and uses the item's id as its
			// primary key, in modal view status.
			int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject capItem = (DynamicObject)getModel().getValue("capacityitem",currentRowIndex);
			Long itemId = capItem.getLong("id");
			BaseShowParameter formShowParameter = new BaseShowParameter();
			formShowParameter.setFormId("hbss_capacityitemdetail");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setPkId(itemId);
			formShowParameter.setStatus(OperationStatus.VIEW);
			formShowParameter.setCaption(ResManager.loadKDString("能力素质详情", "QuaStdRankCapItemEdit_0",
					"tdc-caqm-formplugin" ));
			this.getView().showForm(formShowParameter);
		}
		//删除分录行后设置分录下方图片的显示或隐藏
		if("deleteentry".equals(operateKey)){
			quaStandardFormService.setEmptyTipsFlexVisible(getView());
		}
	}
	
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// The same plugin instance handles grid cell clicks and both F7 fields; beforeF7Select
		// tells the two fields apart by property name.
		EntryGrid entryGrid = getControl("entryentity");
		entryGrid.addCellClickListener(this);
		MulBasedataEdit capItemF7 = getControl(CAPACITY_ITEM_F7);
		capItemF7.addAfterF7SelectListener(this);
		capItemF7.addBeforeF7SelectListener(this);
		BasedataEdit capItemEntry = getControl("capaitementry");
		capItemEntry.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void cellClick(CellClickEvent evt) {
		String fieldKey = evt.getFieldKey();
		if ("capacitygrouptxt".equals(fieldKey)) {
			int row = evt.getRow();
			// Rows without an item are ignored.
			DynamicObject capacityItem = (DynamicObject) getModel().getValue("capacityitem", row);
			if (capacityItem == null) {
				return;
			}
			String groupPathTxt = (String) getModel().getValue("capacitygrouptxt", row);
			DynamicObject group = capacityItem.getDynamicObject(GROUP);
			String groupName = group.getString("name");
			// If the cell shows the group name, it is replaced by the cached full path; otherwise
			// it is set back to the group name.
			if (HRStringUtils.equals(groupPathTxt, groupName)) {
				long capItemId = HRDyObjectPropUtil.getId(capacityItem);
				String oriGroupPathName = this.getPageCache().get(ORI_INHERIT_PATH_NAME + capItemId);
				// Newlines become slashes, e.g. "A\nB" shows as "A/B".
				getModel().setValue("capacitygrouptxt", oriGroupPathName.replaceAll("\n", "/"), row);
			} else {
				getModel().setValue("capacitygrouptxt", groupName, row);
			}
		}
	}
	
	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}
	
	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		if(CAPACITY_ITEM_F7.equals(key)){
			
			// The F7 value is a collection of rows; each row's fbasedataid holds one selected
			// item.
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObjectCollection capItemDynObjs = dataEntity.getDynamicObjectCollection(CAPACITY_ITEM_F7);
			if (capItemDynObjs.isEmpty()) {
				return;
			}
			List<Long> capItemIds = capItemDynObjs.stream()
					.map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("fbasedataid")))
					.collect(Collectors.toList());
			DynamicObjectCollection itemRankEntry = dataEntity.getDynamicObjectCollection("entryentity");
			// New rows are inserted right after the current row in selection order: with current
			// row 2 and three items, they land at 3, 4 and 5. An empty grid starts from 0.
			int currentRowIndex = 0;
			if(!itemRankEntry.isEmpty()){
				currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			}
			for(int i=0; i<capItemIds.size(); i++){
			Long capItemId = capItemIds.get(i);
			int nextRowIndex = getModel().insertEntryRow("entryentity", currentRowIndex + 1+i);
			getModel().setValue("capacityitem", capItemId,nextRowIndex);
				// The root cache maps item id to CapItemInfo. When it is missing, the row gets
				// only its item, with no group text or cached path.
				String itemGroupInheritPathInfo = getValueFromRootPageCache("itemGroupInheritPathInfo");
				if(HRStringUtils.isNotEmpty(itemGroupInheritPathInfo)){
					Map<Long, CapItemInfo> pathMap =
							(Map<Long, CapItemInfo>) SerializationUtils.deSerializeFromBase64(itemGroupInheritPathInfo);
					CapItemInfo capItemInfo = pathMap.get(capItemId);
					String oriInheritPathName = capItemInfo.getGroupInheritPathName();
					int lastSepIndex = oriInheritPathName.lastIndexOf("\n");
					// The short name follows the same rule as getShortGroupName, except that a
					// path with no separator above index 0 is kept unchanged rather than having
					// newlines turned into slashes.
					if (lastSepIndex > 0){
						this.getModel().setValue("capacitygrouptxt",oriInheritPathName.substring(lastSepIndex + 1),nextRowIndex);
					} else {
						//没有分隔符时直接使用完整的路径名
						this.getModel().setValue("capacitygrouptxt",oriInheritPathName,nextRowIndex);
					}
					this.getPageCache().put(ORI_INHERIT_PATH_NAME + capItemId,oriInheritPathName);
				}
			}
			//显示或隐藏分录下放图片的容器
			quaStandardFormService.setEmptyTipsFlexVisible(getView());
			// Clearing the F7 means the next selection starts empty, so already-added items are
			// not inserted again.
			getModel().setValue(CAPACITY_ITEM_F7,null);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldName = evt.getProperty().getName();
		if ("capaitementry".equals(fieldName)) {
			// The rank F7 is limited to the ids in the current row item's leftentryentity
			// collection.
			int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject capItem = (DynamicObject) getModel().getValue("capacityitem", currentRowIndex);
			DynamicObjectCollection capItemRankEntry = capItem.getDynamicObjectCollection("leftentryentity");
			List<Long> canSelectedRankIds = capItemRankEntry.stream()
					.map(capItemRankRow -> capItemRankRow.getLong("id"))
					.collect(Collectors.toList());
			QFilter idFilter = new QFilter("id","in",canSelectedRankIds);
			evt.addCustomQFilter(idFilter);
		}
		if(CAPACITY_ITEM_F7.equals(fieldName)){
			//将能力项组限制在指定的能力项组内
			DynamicObject group = (DynamicObject)getModel().getValue("capacitygroup");
			// The -1 group filter stays in place when the root cache has no group-path map.
			QFilter groupFilter = new QFilter("group","=",-1L);
			long groupId = group.getLong("id");
			// The root group id is passed to the selector form as rootgroupid.
			evt.getFormShowParameter().setCustomParam("rootgroupid",groupId);
			String groupInheritPathInfoMapStr = getValueFromRootPageCache("groupInheritPathInfoMap");
			if(HRStringUtils.isNotEmpty(groupInheritPathInfoMapStr)){
				Map<String, String> groupInheritPathInfoMap =
						(Map<String, String>) SerializationUtils.deSerializeFromBase64(groupInheritPathInfoMapStr);
				String path = groupInheritPathInfoMap.get(String.valueOf(groupId));
				// The cached path is a "-"-joined list of ids, e.g. "10-20-30" becomes groups 10,
				// 20 and 30.
				String[] groupIdStrArr = path.split("-");
				List<Long> groupIds =
						Arrays.stream(groupIdStrArr).map(Long::valueOf).collect(Collectors.toList());
				groupFilter = new QFilter(GROUP,"in",groupIds);
			}
			evt.addCustomQFilter(groupFilter);

			//将能力项限制在能力库中的能力项范围内
			QFilter idFilter;
			String capItemsInCapStorageStr = getValueFromRootPageCache("capItemsInCapStorage");
			if(HRStringUtils.isNotEmpty(capItemsInCapStorageStr)){
				Set<Long> capItemsInCapStorage =
						(Set<Long>) SerializationUtils.deSerializeFromBase64(capItemsInCapStorageStr);
				// Only items in the root page's cached capacity-storage set can be chosen.
				idFilter = new QFilter("id", "in", capItemsInCapStorage);
			}else{
				//如果没有可选的能力项，则屏蔽所有能力项
				idFilter = new QFilter("id", "=", -1L);
			}
			evt.addCustomQFilter(idFilter);

			//能力项不能重复
			DynamicObjectCollection entryRows = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			if(!entryRows.isEmpty()){
				List<Long> capItemIds = entryRows.stream()
						.map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("capacityitem")))
						.collect(Collectors.toList());
				QFilter idNotInFilter = new QFilter("id","not in",capItemIds);
				evt.addCustomQFilter(idNotInFilter);
			}
			//向选择器传入显示历史基础资料的参数
			evt.getFormShowParameter().setCustomParam("showHisItemKey","showHisItemValue");
		}
	}
	
}
