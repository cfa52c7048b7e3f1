package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.external.HbjmJobApplicationService;
import kd.tdc.caqm.bussiness.application.external.HrtiService;
import kd.tdc.caqm.bussiness.application.external.MetaFormDesignApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.RankSchemeApplicationService;
import kd.tdc.caqm.bussiness.domain.meta.enums.MatchExtendFieldRangeEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * Edit form plugin for a qualification standard. It drives the tab buttons, the job scheme trees,
 * the rank range combos and the per-rank config pages. Much of its state is kept in the page cache
 * as string flags or Base64-serialized sets.
 */
public class QualiStandardEditPlugin extends AbstractFormPlugin
		implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {
	private static final Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);;

	private static final String RANK_SCHEME_CHANGED = "rankSchemeChanged";
	private static final String TAB_PAGE_AP = "tabpageap";
	private static final String LOAD_CHOOSE_ALL_ROOT_GROUP_CARD_FLEX = "loadChooseAllRootGroupCardEntryFlex";
	private static final String SELECTED_ROOT_GROUP_IDS = "selectedRootGroupIds";
	private static final String LAST_JOB_SCM_ID = "lastJobScmId";
	private static final String QUA_STD_RANK_CAP_ITEM_PAGE_CACHE_KEY = "quastdrankcapitem-%s-%s";
	private static final String ASSESS_FORM_CHANGE_IDS = "assessFormChangeIds";
	private static final String ASSESS_FORM_AND_ITEM_CHANGED = "assessFormAndItemChanged";
	private static final String CHANGE_PROPITES_PREFIX = "changePropertiesPrefix:";
	private final HbjmJobApplicationService hbjmJobApplicationService = (HbjmJobApplicationService) ServiceFactory
			.getService(HbjmJobApplicationService.class);
	private final HrtiService hrtiService = (HrtiService) ServiceFactory.getService(HrtiService.class);
	private final QualificationApplicationService qualificationApplicationService = (QualificationApplicationService) ServiceFactory
			.getService(QualificationApplicationService.class);

	private final RankSchemeApplicationService rankSchemeApplicationService = (RankSchemeApplicationService) ServiceFactory
			.getService(RankSchemeApplicationService.class);

	private final CaqmFormService formService = (CaqmFormService) ServiceFactory.getService(CaqmFormService.class);

	private final QuaStandardFormService quaStandardFormService = (QuaStandardFormService) ServiceFactory
			.getService(QuaStandardFormService.class);
	private final MetaFormDesignApplicationService metaFromService = (MetaFormDesignApplicationService) ServiceFactory
			.getService(MetaFormDesignApplicationService.class);

	/**
	 * One instance listens to both search boxes, both trees and all three F7 fields, so the
	 * handlers have to tell the sources apart by control key.
	 */
	@Override
	public void registerListener(EventObject args) {
		super.registerListener(args);
		Search leftSearch = (Search) getControl("jobsearchap");
		leftSearch.addEnterListener(this);
		Search rightSearch = (Search) getView().getControl("viewsearchap");
		rightSearch.addEnterListener(this);
		addClickListeners(new String[] { "btn_addjobscm", "btn_removejobscm", "upbuttonap", "downbuttonap",
				"savebuttonap", "changebuttonap", "confirmchangebuttonap", "hisinfobuttonap", "insertdata_his" });
		TreeView leftTreeView = (TreeView) getView().getControl("jobscmtree");
		leftTreeView.addTreeNodeCheckListener(this);
		TreeView rightTreeView = (TreeView) getView().getControl("jobviewtree");
		rightTreeView.addTreeNodeCheckListener(this);
		BasedataEdit lowestRankEdit = (BasedataEdit) getControl("lowestrankcombo");
		lowestRankEdit.addBeforeF7SelectListener(this);
		BasedataEdit highstRankEdit = (BasedataEdit) getControl("highstrankcombo");
		highstRankEdit.addBeforeF7SelectListener(this);
		BasedataEdit jobScmEdit = (BasedataEdit) getControl("jobscm");
		jobScmEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject args) {
		super.afterBindData(args);
		Tab tab = (Tab) getControl("tabap");
		String currentTab = tab.getCurrentTab();
		setButtonFlexVisible(currentTab);
		OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object isChangeValue = customParams.get("isChange");
		// Copying into a new record (iscopy true, no isChange) drops the copied tree entry rows
		// once. The deleteTreeEntryData cache flag stops a later bind of the same page from
		// clearing rows added since.
		if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
				&& customParams.get("iscopy") != null && ((Boolean) customParams.get("iscopy")).booleanValue()
				&& getPageCache().get("deleteTreeEntryData") == null) {
			deleteTreeEntryData();
			getPageCache().put("deleteTreeEntryData", "true");
		}
		// Runs after the copy cleanup so the trees are built from the cleared entries.
		initTree();
		String action = (String) getView().getFormShowParameter().getCustomParam("his_action");
		// The key matches LOAD_CHOOSE_ALL_ROOT_GROUP_CARD_FLEX. It is set for every new record
		// except one opened from the history insert page.
		if (OperationStatus.ADDNEW.equals(operationStatus) && !"open_insert_data_page".equals(action)) {
			getPageCache().put("loadChooseAllRootGroupCardEntryFlex", "1");
		}
		showStorageMsg();
		if ("open_insert_data_page".equals(action)) {
			dataChangeCheck("insertdata_his");
		}
		DynamicObjectCollection capRankEntry = getModel().getDataEntity(true)
				.getDynamicObjectCollection("qualicaprankentry");
		// Seeds the selected root group cache from the saved rows. With no rows the cache is left
		// as it is. A root group repeated across rank rows collapses into one id.
		if (!capRankEntry.isEmpty()) {
			Set<Long> chooseGroupIdSet = (Set<Long>) capRankEntry.stream()
					.map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")))
					.collect(Collectors.toSet());
			getPageCache().put("selectedRootGroupIds", SerializationUtils.serializeToBase64(chooseGroupIdSet));
		}
		Map<String, Boolean> map = new HashMap<>(8);
		map.put("createorg", Boolean.TRUE);
		map.put("designorg", Boolean.TRUE);
		map.put("ctrlstrategy", Boolean.TRUE);
		map.put("number", Boolean.TRUE);
		map.put("name", Boolean.TRUE);
		map.put("jobscm", Boolean.TRUE);
		map.put("jobseq", Boolean.TRUE);
		map.put("storage", Boolean.TRUE);
		IPageCache pageCache = getView().getPageCache();
		// Each listed field gets a must-input flag, and the result is cached as standMustInputDic.
		pageCache.put("standMustInputDic",
				this.metaFromService.setMustInputFlag("caqm_qualistandard", map));
		// Rank config takes entity-level extension fields without entries. Capability items are
		// cached twice: once for the no-entry fields (groups) and once for the entry-only fields
		// (items).
		pageCache.put("rankextendJson",
				this.metaFromService.getExtendFieldToJSONString(
						"caqm_quastdrankconfig",
						MatchExtendFieldRangeEnum.ENTITY_CONTROL_NO_ENTRY.getNumber()));
		pageCache.put("groupExtendJson",
				this.metaFromService.getExtendFieldToJSONString(
						"caqm_quastdrankcapitem",
						MatchExtendFieldRangeEnum.ENTITY_CONTROL_NO_ENTRY.getNumber()));
		pageCache.put("itemExtendJson",
				this.metaFromService.getExtendFieldToJSONString(
						"caqm_quastdrankcapitem",
						MatchExtendFieldRangeEnum.ONLY_ENTRY_CONTROL.getNumber()));

	}

	/**
	 * Branch order matters. History view and history change are tested before the generic add-new
	 * and edit cases. An ADDNEW page carrying isChange falls through to the edit layout. Any other
	 * status leaves the buttons unchanged.
	 */
	private void setButtonFlexVisible(String tab) {
		OperationStatus status = getView().getFormShowParameter().getStatus();
		String enable = (String) getModel().getValue("enable");
		logger.info("setButtonFlexVisible value:" + status);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object isChangeValue = customParams.get("isChange");
		Object fromPageValue = customParams.get("fromPage");
		customParams.get("fromHisPageToEdit");
		Object option = customParams.get("option");
		if (OperationStatus.EDIT.equals(status) && fromPageValue != null
				&& "fromHisAction".equals(fromPageValue.toString()) && "showhisversion".equals(option)) {
			setHisInfoButtonFlexVisible(tab);
		} else if (OperationStatus.ADDNEW.equals(status) && fromPageValue != null
				&& "fromHisAction".equals(fromPageValue.toString())) {
			setHisChangeButtonFlexVisible(tab);
		} else if (OperationStatus.ADDNEW.equals(status) && isChangeValue == null) {
			setAddNewButtonFlexVisible(tab);
		} else if (OperationStatus.EDIT.equals(status) || OperationStatus.ADDNEW.equals(status)) {
			setEditButtonFlexVisible(tab);
		} else if (OperationStatus.VIEW.equals(status)) {
			setViewButtonFlexVisible(tab);
		}
	}

	/**
	 * Tabs act as wizard steps. The first hides Up, the last hides Down and is the only one that
	 * shows Save. An unknown tab key only gets the trailing hide.
	 */
	private void setAddNewButtonFlexVisible(String tabKey) {
		switch (tabKey) {
		case "basemsgtab":
			getView().setVisible(Boolean.FALSE, new String[] { "savebuttonap", "upbuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap" });
			break;
		case "rangeapplicationtab":
			getView().setVisible(Boolean.FALSE, new String[] { "savebuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap", "upbuttonap" });
			break;
		case "gradetab":
			getView().setVisible(Boolean.FALSE, new String[] { "downbuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "upbuttonap", "savebuttonap" });
			break;
		}
		getView().setVisible(Boolean.FALSE,
				new String[] { "changebuttonap", "hisinfobuttonap", "confirmchangebuttonap" });
	}

	/**
	 * Read-only history version: navigation only, with Save and all change buttons hidden on every
	 * tab.
	 */
	private void setHisInfoButtonFlexVisible(String tabKey) {
		switch (tabKey) {
		case "basemsgtab":
			getView().setVisible(Boolean.FALSE, new String[] { "upbuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap" });
			break;
		case "rangeapplicationtab":
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap", "upbuttonap" });
			break;
		case "gradetab":
			getView().setVisible(Boolean.FALSE, new String[] { "downbuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "upbuttonap" });
			break;
		}
		getView().setVisible(Boolean.FALSE,
				new String[] { "changebuttonap", "hisinfobuttonap", "savebuttonap", "confirmchangebuttonap" });
		getView().updateView("buttonflexpanelap");
	}

	/**
	 * Confirm change takes the place of Save and is offered only on the last tab.
	 */
	private void setHisChangeButtonFlexVisible(String tabKey) {
		switch (tabKey) {
		case "basemsgtab":
			getView().setVisible(Boolean.FALSE, new String[] { "confirmchangebuttonap", "upbuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap" });
			break;
		case "rangeapplicationtab":
			getView().setVisible(Boolean.FALSE, new String[] { "confirmchangebuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap", "upbuttonap" });
			break;
		case "gradetab":
			getView().setVisible(Boolean.FALSE, new String[] { "downbuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "upbuttonap", "confirmchangebuttonap" });
			break;
		}
		getView().setVisible(Boolean.FALSE, new String[] { "changebuttonap", "hisinfobuttonap", "savebuttonap" });
	}

	private void setEditButtonFlexVisible(String tabKey) {
		switch (tabKey) {
		case "basemsgtab":
			getView().setVisible(Boolean.FALSE, new String[] { "upbuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap" });
			break;
		case "rangeapplicationtab":
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap", "upbuttonap" });
			break;
		case "gradetab":
			getView().setVisible(Boolean.FALSE, new String[] { "downbuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "upbuttonap" });
			break;
		}
		// Status C with enable 1 or 0 shows the change and history buttons and keeps Save hidden
		// on every tab. Otherwise Save appears only on gradetab, and only when controls are
		// editable.
		Boolean changeBtnVisible = setVisibleTab();
		getView().setVisible(Boolean.FALSE, new String[] { "savebuttonap", "confirmchangebuttonap" });
		if (changeBtnVisible.booleanValue())
			return;
		if (controlIsEditable() && "gradetab".equals(tabKey)) {
			getView().setVisible(Boolean.TRUE, new String[] { "savebuttonap" });
		}
	}

	/**
	 * There is no rangeapplicationtab case, so on that tab only the history button is updated and
	 * the others keep their earlier state.
	 */
	private void setViewButtonFlexVisible(String tabKey) {
		String number = (String) getModel().getValue("number");
		boolean visible = false;
		if (HRStringUtils.isNotEmpty(number)) {
			// more than one record with the same number means history versions exist
			Map<Object, DynamicObject> stdMap = BusinessDataServiceHelper.loadFromCache("caqm_qualistandard", "id",
					new QFilter[] { new QFilter("number", "=", number) });
			visible = (stdMap.size() > 1);
		}
		getView().setVisible(Boolean.valueOf(visible), new String[] { "hisinfobuttonap" });
		switch (tabKey) {
		case "basemsgtab":
			getView().setVisible(Boolean.FALSE, new String[] { "upbuttonap", "savebuttonap", "changebuttonap",
					"confirmchangebuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "downbuttonap" });
			break;
		case "gradetab":
			getView().setVisible(Boolean.FALSE, new String[] { "downbuttonap", "savebuttonap", "changebuttonap",
					"confirmchangebuttonap" });
			getView().setVisible(Boolean.TRUE, new String[] { "upbuttonap" });
			break;
		}
	}

	/**
	 * This toggles the change and history buttons and reports whether they were shown.
	 */
	private Boolean setVisibleTab() {
		String status = (String) getModel().getValue("status");
		String enable = (String) getModel().getValue("enable");
		if ("C".equals(status) && ("1".equals(enable) || "0".equals(enable))) {
			getView().setVisible(Boolean.TRUE, new String[] { "changebuttonap", "hisinfobuttonap" });
			return Boolean.valueOf(true);
		}
		getView().setVisible(Boolean.FALSE, new String[] { "changebuttonap", "hisinfobuttonap" });
		return Boolean.valueOf(false);
	}

	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		// A new design org always empties the job scheme.
		if ("designorg".equals(name)) {
			getModel().setValue("jobscm", null);
		}
		if ("jobscm".equals(name)) {
			refreshCskLeftTree();
		}
		rankSchemeChange(args, name);
		// Absent or "0" means no rank scheme change is in progress. Any other value skips both
		// combo handlers below.
		String rankSchemeChanged = (String) getPageCache().get("rankSchemeChanged");
		if ("lowestrankcombo".equals(name)
				&& (rankSchemeChanged == null || "0".equals(rankSchemeChanged))) {
			ChangeData[] changeSet = args.getChangeSet();
			// The old value of the changed combo is paired with the current value of the other
			// one. This caches the config of the range as it was before the edit, ahead of the
			// rebuild. Only the first change-set row is read.
			Long oldLowRankId = HRDyObjectPropUtil.getId((DynamicObject) changeSet[0].getOldValue());
			Long highRankId = HRDyObjectPropUtil.getId((DynamicObject) getModel().getValue("highstrankcombo"));
			cacheRankConfig(oldLowRankId, highRankId);
			initRankAndGroupData();
			setRankRange();
		}
		if ("highstrankcombo".equals(name)
				&& (rankSchemeChanged == null || "0".equals(rankSchemeChanged))) {
			ChangeData[] changeSet = args.getChangeSet();
			// Mirror of the lowest-rank case: the current low rank with the old high rank.
			Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject) getModel().getValue("lowestrankcombo"));
			Long oldHighRankId = HRDyObjectPropUtil.getId((DynamicObject) changeSet[0].getOldValue());
			cacheRankConfig(lowRankId, oldHighRankId);
			initRankAndGroupData();
			setRankRange();
		}
		if ("levelonegroupischeck".equals(name)) {
			changeGroupVisible();
		}
	}

	/**
	 * Both searches and trees are reset before the left tree is rebuilt for the current scheme.
	 * With no scheme selected the tree stays empty. Tree entry rows are cleared in every case.
	 */
	public void refreshCskLeftTree() {
		resetCsk("jobsearchap", "initLeftRoot", "jobscmtree");
		resetCsk("viewsearchap", "rightTreeCache", "jobviewtree");

		DynamicObject jobScmValue = (DynamicObject) getModel().getValue("jobscm");
		if (jobScmValue != null)
			constructCskLeftTree(Lists.newArrayList(new Long[] { Long.valueOf(jobScmValue.getLong("id")) }));
		deleteTreeEntryData();
		showStorageMsg();
	}

	/**
	 * Level-one groups are loaded once and shared by the check flex and the config tab pages, so
	 * both work from the same list.
	 */
	private void initRankAndGroupData() {
		List<CapGroupInfo> allLevelOneGroup = getAllLevelOneGroup();
		initRootGroupCheckFlex(allLevelOneGroup);
		initQuaStdRankConfigTabPage(allLevelOneGroup);
	}

	private void changeGroupVisible() {
		Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
		// With no rank selected nothing is updated, including the selected root group cache.
		if (selectedQuaRankIds.isEmpty()) {
			return;
		}
		DynamicObjectCollection levelOneCardEntryRows = getModel().getDataEntity(true)
				.getDynamicObjectCollection("levelonegroupentryentity");
		for (Long selectedQuaRankId : selectedQuaRankIds) {
			// Config page ids are cached per rank as rankConfigPage-<id>. A rank whose page is not
			// open is skipped.
			String configPageId = (String) getPageCache().get("rankConfigPage-" + selectedQuaRankId);
			IFormView configView = getView().getView(configPageId);
			if (configView == null)
				continue;
			for (DynamicObject row : levelOneCardEntryRows) {
				// Each control key is levelonegroup-<group id>, and its visibility follows the
				// check box of its row.
				configView.setVisible(Boolean.valueOf(row.getBoolean("levelonegroupischeck")), new String[] {
						"levelonegroup-" + HRDyObjectPropUtil.getId(row.getDynamicObject("levelonegroup")) });
			}
			// Pushes the visibility changes made on the child config view to the client.
			getView().sendFormAction(configView);
		}
		List<Tuple<Long, Boolean>> rootGroups = getRootGroups();
		// With no root groups the cache key is removed. If groups exist but none is checked, an
		// empty set is stored instead.
		if (rootGroups.isEmpty()) {
			getPageCache().remove("selectedRootGroupIds");
		} else {
			Set<Long> selectedRootGroupIdSet = (Set<Long>) rootGroups.stream().filter(group -> ((Boolean) group.item2).booleanValue())
					.map(group -> (Long) group.item1).collect(Collectors.toSet());
			getPageCache().put("selectedRootGroupIds", SerializationUtils.serializeToBase64(selectedRootGroupIdSet));
		}
	}

	private void setRankRange() {
		DynamicObject lowRankObj = (DynamicObject) getModel().getValue("lowestrankcombo");
		DynamicObject highRankObj = (DynamicObject) getModel().getValue("highstrankcombo");
		// For example, names P1 and P5 give "P1-P5". If either end is missing, the range is set to
		// "".
		if (lowRankObj != null && highRankObj != null) {
			getModel().setValue("rankrange", CommUtils.appendStr(new String[] { HRDyObjectPropUtil.getName(lowRankObj), "-", HRDyObjectPropUtil.getName(highRankObj) }));
		} else {
			getModel().setValue("rankrange", "");
		}
	}
}
