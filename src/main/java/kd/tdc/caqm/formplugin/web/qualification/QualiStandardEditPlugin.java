/*
 * Runs a multi-tab edit form for a qualification standard. The tabs are base info, an application
 * range with two job trees, and a grade tab that embeds one rank config child form per rank in the
 * chosen range. The left tree is built from the chosen job scheme; the right tree holds the chosen
 * sequence, family and class nodes and is mirrored into three entries. State moves between events
 * only through the page cache: serialized trees, child page ids, per-rank config snapshots,
 * selected root group ids and the id sets from change detection. On save or confirm-change,
 * beforeClick checks every child page and flattens them into the capacity-rank and requirement
 * entries. dataChangeCheck compares the referenced versions with the latest ones and opens a
 * dialog whose action id tells closedCallBack which cleaning methods to run.
 */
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
import com.google.common.collect.Sets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.formservice.CaqmEntitySafeValue;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import org.apache.commons.lang3.StringUtils;

/**
 * Besides handling form events, the class listens to both search boxes, both tree views and three
 * F7 fields, all registered in registerListener. Implementing QualiStandardConstants brings that
 * interface's constants into scope without qualification.
 */
public class QualiStandardEditPlugin extends AbstractFormPlugin
		implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {
	private static final Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);;

	/**
	 * Page-cache flag that clearRankLevelConfig sets to "1" while it clears the rank combos and
	 * back to "0" afterwards. propertyChanged only snapshots and rebuilds rank data while this
	 * flag is absent or "0".
	 */
	private static final String RANK_SCHEME_CHANGED = "rankSchemeChanged";
	private static final String TAB_PAGE_AP = "tabpageap";
	/**
	 * Page-cache flag meaning "check every root group found on the next build".
	 * getAllLevelOneGroup reads it and initRootGroupCheckFlex turns it back to "0" once used.
	 */
	private static final String LOAD_CHOOSE_ALL_ROOT_GROUP_CARD_FLEX = "loadChooseAllRootGroupCardEntryFlex";
	/**
	 * Page-cache key for the Base64-serialized Set<Long> of checked root capacity group ids.
	 * getAllLevelOneGroup prefers it over the saved rank rows when deciding which group cards
	 * start checked.
	 */
	private static final String SELECTED_ROOT_GROUP_IDS = "selectedRootGroupIds";
	/**
	 * Page-cache key for the job scheme id recorded when moving back a tab. When moving forward, a
	 * different id turns the select-all flag on.
	 */
	private static final String LAST_JOB_SCM_ID = "lastJobScmId";
	/**
	 * Format key filled with the rank entry id and then the root group id: rank 101 with group 7
	 * gives "quastdrankcapitem-101-7". Its cached value is the page id of that capacity-group
	 * sub-page, which getView resolves to the live child view.
	 */
	private static final String QUA_STD_RANK_CAP_ITEM_PAGE_CACHE_KEY = "quastdrankcapitem-%s-%s";
	/**
	 * Page-cache key for the Base64 Set<Long> of assess form version ids found to be outdated.
	 * assessFormCleaning reads it and clears it.
	 */
	private static final String ASSESS_FORM_CHANGE_IDS = "assessFormChangeIds";
	private static final String ASSESS_FORM_AND_ITEM_CHANGED = "assessFormAndItemChanged";
	/**
	 * Prefix of the closedCallBack action id. A three-character binary flag string follows it, and
	 * closedCallBack decodes that string to choose which cleanups to run.
	 */
	private static final String CHANGE_PROPITES_PREFIX = "changePropertiesPrefix:";
	/**
	 * Application services are fetched from ServiceFactory once per plugin instance and shared by
	 * every event handler of this form.
	 */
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
	 * Each search box is routed to search(), each tree to treeNodeCheck(), and the two rank combos
	 * and the job scheme field to beforeF7Select(). The listed buttons reach click() and
	 * beforeClick(). Each control is cast to the type its key is expected to have.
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

	/**
	 * Runs after data is bound. It fixes the button layout for the current tab, builds the job
	 * trees, and rebuilds the storage section. It also seeds the caches that later validation and
	 * grade-tab building depend on.
	 */
	@Override
	public void afterBindData(EventObject args) {
		super.afterBindData(args);
		Tab tab = (Tab) getControl("tabap");
		String currentTab = tab.getCurrentTab();
		setButtonFlexVisible(currentTab);
		OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object isChangeValue = customParams.get("isChange");
		// For a copied new record, the three job entries copied from the source are wiped once.
		// The "deleteTreeEntryData" cache flag stops a later rebind on the same page from wiping
		// entries the user has chosen since.
		if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
				&& customParams.get("iscopy") != null && ((Boolean) customParams.get("iscopy")).booleanValue()
				&& getPageCache().get("deleteTreeEntryData") == null) {
			deleteTreeEntryData();
			getPageCache().put("deleteTreeEntryData", "true");
		}
		// initTree must run after the copy cleanup so that the copy branch rebuilds only the left
		// tree and the right tree starts empty.
		initTree();
		String action = (String) getView().getFormShowParameter().getCustomParam("his_action");
		// New pages not opened for history data insertion start with every found root group
		// checked. The flag is reset to "0" after the first card build.
		if (OperationStatus.ADDNEW.equals(operationStatus) && !"open_insert_data_page".equals(action)) {
			getPageCache().put("loadChooseAllRootGroupCardEntryFlex", "1");
		}
		showStorageMsg();
		// With opKey "insertdata_his", dataChangeCheck compares the saved entries rather than open
		// child views, because no grade pages exist yet at bind time.
		if ("open_insert_data_page".equals(action)) {
			dataChangeCheck("insertdata_his");
		}
		DynamicObjectCollection capRankEntry = getModel().getDataEntity(true)
				.getDynamicObjectCollection("qualicaprankentry");
		// Seeds the selected root group set from the saved rank rows, so the group cards that
		// getAllLevelOneGroup builds start checked for groups that already have rows. An empty
		// entry leaves any earlier cached value untouched.
		if (!capRankEntry.isEmpty()) {
			Set<Long> chooseGroupIdSet = (Set<Long>) capRankEntry.stream()
					.map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")))
					.collect(Collectors.toSet());
			getPageCache().put("selectedRootGroupIds", SerializationUtils.serializeToBase64(chooseGroupIdSet));
		}
		// Marks each base field as a candidate for a must-input check. The service returns a
		// string that is cached as "standMustInputDic"; checkDataIntegrity later deserializes it
		// into a Map<String, Boolean> and unboxes its values directly.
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
		pageCache.put("standMustInputDic",
				this.metaFromService.setMustInputFlag("caqm_qualistandard", map));
		// Caches JSON descriptors of extend fields: the rank-level fields of the rank config form,
		// and the group-level and entry-level fields of the capacity item form.
		// getExtendValueFromDyObj and checkExtendMustInput read these descriptors when caching
		// snapshots and when validating on save.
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
	 * Picks one button layout. Branch order matters because the first match wins: history-version
	 * view in EDIT, history change in ADDNEW, plain new without isChange, any other EDIT or
	 * ADDNEW, then VIEW. For example, an ADDNEW page with isChange set and no fromPage gets the
	 * edit layout.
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
	 * Wizard layout for a new record. The first tab shows only next, the middle tab shows next and
	 * previous, and the grade tab shows previous and save. An unknown tab key only hides the
	 * change, history and confirm buttons.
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
	 * Layout for browsing a history version: navigation only, with save and all change buttons
	 * hidden. The button panel is refreshed explicitly so the change shows at once.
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
	 * Layout for a change started from history: confirm-change takes the place of save and appears
	 * only on the grade tab.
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

	/**
	 * Layout for editing an existing record. Navigation depends on the tab. Save stays hidden
	 * whenever setVisibleTab has shown the change buttons; otherwise save shows only on the grade
	 * tab and only while the number field is editable.
	 */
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
		Boolean changeBtnVisible = setVisibleTab();
		getView().setVisible(Boolean.FALSE, new String[] { "savebuttonap", "confirmchangebuttonap" });
		// A TRUE result means the record is in status "C", so it is changed through the change
		// buttons and the save button stays hidden.
		if (changeBtnVisible.booleanValue())
			return;
		if (controlIsEditable() && "gradetab".equals(tabKey)) {
			getView().setVisible(Boolean.TRUE, new String[] { "savebuttonap" });
		}
	}

	/**
	 * Read-only layout. The history button depends on how many standards share the current number,
	 * and there is no case for "rangeapplicationtab", so on that tab only the history button's
	 * visibility is set.
	 */
	private void setViewButtonFlexVisible(String tabKey) {
		String number = (String) getModel().getValue("number");
		boolean visible = false;
		if (HRStringUtils.isNotEmpty(number)) {
			// more than one record with the same number means history versions exist
			Map<Object, DynamicObject> stdMap = BusinessDataServiceHelper.loadFromCache("caqm_qualistandard", "id",
					new QFilter[] { new QFilter("number", "=", number) });
			// loadFromCache returns one entry per matching primary key, so a size of 2 or more
			// means at least two versions share this number.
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
	 * Shows the change and history buttons only when status is "C" and enable is "1" or "0", and
	 * hides them otherwise. The returned flag tells setEditButtonFlexVisible whether save must
	 * stay hidden.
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

	/**
	 * Dispatches field changes by property name. The rank handling is skipped while
	 * clearRankLevelConfig is resetting the combos, so its own null assignments do not trigger a
	 * snapshot or a rebuild.
	 */
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		if ("designorg".equals(name)) {
			// The job scheme F7 is filtered by the design org in beforeF7Select, so a new design
			// org clears the scheme that was chosen under the old one.
			getModel().setValue("jobscm", null);
		}
		if ("jobscm".equals(name)) {
			refreshCskLeftTree();
		}
		// rankSchemeChange returns immediately for any property other than "rankscheme", so
		// calling it for every change is harmless.
		rankSchemeChange(args, name);
		String rankSchemeChanged = (String) getPageCache().get("rankSchemeChanged");
		if ("lowestrankcombo".equals(name)
				&& (rankSchemeChanged == null || "0".equals(rankSchemeChanged))) {
			ChangeData[] changeSet = args.getChangeSet();
			// The old lowest rank together with the current highest rank describes the range the
			// open rank pages were built for. Snapshotting that range keeps what the user typed
			// before initRankAndGroupData rebuilds the pages for the new range.
			Long oldLowRankId = HRDyObjectPropUtil.getId((DynamicObject) changeSet[0].getOldValue());
			Long highRankId = HRDyObjectPropUtil.getId((DynamicObject) getModel().getValue("highstrankcombo"));
			cacheRankConfig(oldLowRankId, highRankId);
			initRankAndGroupData();
			setRankRange();
		}
		if ("highstrankcombo".equals(name)
				&& (rankSchemeChanged == null || "0".equals(rankSchemeChanged))) {
			ChangeData[] changeSet = args.getChangeSet();
			Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject) getModel().getValue("lowestrankcombo"));
			// Same as the lowest-rank branch, but the old value is taken for the highest end of
			// the range.
			Long oldHighRankId = HRDyObjectPropUtil.getId((DynamicObject) changeSet[0].getOldValue());
			cacheRankConfig(lowRankId, oldHighRankId);
			initRankAndGroupData();
			setRankRange();
		}
		if ("levelonegroupischeck".equals(name)) {
			// A checkbox on a root group card only toggles visibility inside the rank pages and
			// refreshes the cached selection; it does not rebuild the pages.
			changeGroupVisible();
		}
	}

	/**
	 * The trees belong to one job scheme. Changing it clears both search boxes and both tree
	 * caches, rebuilds the left tree, drops the chosen sequence, family and class rows, and
	 * refreshes the storage section that depended on them.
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
	 * Order matters. getAllLevelOneGroup reads the selection cache and writes the group path
	 * cache. initRootGroupCheckFlex then rewrites the cards and the selection cache. The rank tabs
	 * are built last from the same group list.
	 */
	private void initRankAndGroupData() {
		List<CapGroupInfo> allLevelOneGroup = getAllLevelOneGroup();
		initRootGroupCheckFlex(allLevelOneGroup);
		initQuaStdRankConfigTabPage(allLevelOneGroup);
	}

	/**
	 * Shows or hides the "levelonegroup-<id>" control in every open rank config page to match the
	 * card checkboxes, and then re-caches the checked root group ids. With no ranks in range it
	 * returns early and does not update the cache.
	 */
	private void changeGroupVisible() {
		Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
		if (selectedQuaRankIds.isEmpty()) {
			return;
		}
		DynamicObjectCollection levelOneCardEntryRows = getModel().getDataEntity(true)
				.getDynamicObjectCollection("levelonegroupentryentity");
		for (Long selectedQuaRankId : selectedQuaRankIds) {
			String configPageId = (String) getPageCache().get("rankConfigPage-" + selectedQuaRankId);
			IFormView configView = getView().getView(configPageId);
			if (configView == null)
				continue;
			for (DynamicObject row : levelOneCardEntryRows) {
				configView.setVisible(Boolean.valueOf(row.getBoolean("levelonegroupischeck")), new String[] {
						"levelonegroup-" + HRDyObjectPropUtil.getId(row.getDynamicObject("levelonegroup")) });
			}
			// The child view was changed from this plugin, so its actions must be sent to the
			// client explicitly or the visibility change would not show.
			getView().sendFormAction(configView);
		}
		List<Tuple<Long, Boolean>> rootGroups = getRootGroups();
		if (rootGroups.isEmpty()) {
			getPageCache().remove("selectedRootGroupIds");
		} else {
			// Keeps only the checked card rows: rows (7, true) and (9, false) cache the set {7}.
			Set<Long> selectedRootGroupIdSet = (Set<Long>) rootGroups.stream().filter(group -> ((Boolean) group.item2).booleanValue())
					.map(group -> (Long) group.item1).collect(Collectors.toSet());
			getPageCache().put("selectedRootGroupIds", SerializationUtils.serializeToBase64(selectedRootGroupIdSet));
		}
	}

	/**
	 * Writes a text such as "P1-P5" built from the lowest and highest rank names, or an empty
	 * string when either end is missing.
	 */
	private void setRankRange() {
		DynamicObject lowRankObj = (DynamicObject) getModel().getValue("lowestrankcombo");
		DynamicObject highRankObj = (DynamicObject) getModel().getValue("highstrankcombo");
		if (lowRankObj != null && highRankObj != null) {
			getModel().setValue("rankrange", CommUtils.appendStr(new String[] { HRDyObjectPropUtil.getName(lowRankObj), "-", HRDyObjectPropUtil.getName(highRankObj) }));
		} else {
			getModel().setValue("rankrange", "");
		}
	}

    // ---- members formerly in QualiStandardEditPlugin.2.java ----



    /**
     * 从等级范围内各等级的配置页面获取数据，并添加到页面缓存。
     *
     * @param lowRankId  最低等级
     * @param highRankId 最高等级
     */
    private void cacheRankConfig(Long lowRankId, Long highRankId) {
        // Snapshots the user's input in every rank page of the given range into the page cache, so
        // the input survives a rebuild of the grade tab. Nothing happens when the range is empty,
        // for example when the scheme or either rank is missing.
        DynamicObject rankScheme = (DynamicObject)this.getModel().getValue("rankscheme");
        Set<Long> rankScope = this.getRankScopeInScheme(lowRankId, highRankId, rankScheme);
        if (rankScope.isEmpty()) {
            // 等级范围为空，无需处理
            return;
        }
        // All capacity groups are loaded once per call. idMap keeps the last object for a
        // duplicate id. idParentMap maps each group id to its parent object, or null for a root,
        // which is where path walking stops.
        Map<Object, DynamicObject> allCapacityGroupMap =
            BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        // 容量组id-->容量组dy
        Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream()
            .collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
        // id-->parentdim
        Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
        for (DynamicObject group : allCapacityGroupMap.values()) {
            idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
        }
        List<Tuple<Long, Boolean>> rootGroups = this.getRootGroups();
        IPageCache pageCache = this.getView().getPageCache();
        // One snapshot per rank, stored under "rankConfigCache-<rankEntryId>".
        // initQuaStdRankConfigTabPage prefers this snapshot over the saved entries. A rank whose
        // page is not open still gets a cached config, with no fields set.
        for (Long quaRankEntryId : rankScope) {
            QuaStdRankEntryConfig config = this.getQuaStdRankEntryConfig(quaRankEntryId, rootGroups, idMap, idParentMap);
            pageCache.put("rankConfigCache-" + quaRankEntryId,
                SerializationUtils.serializeToBase64(config));
        }
    }

    /**
     * 获取一行详情
     *
     * @param quaRankEntryId  等级分录id
     * @param allRootGroups   根级容量组id列表，Tuple.item2，true-已选中，false-未选中
     * @param groupIdMap      容量组id与dy的映射
     * @param groupIdParentMap 容量组id与dy的父级dy的映射
     * @return QuaStdRankEntryConfig
     */
    private QuaStdRankEntryConfig getQuaStdRankEntryConfig(Long quaRankEntryId,
        List<Tuple<Long, Boolean>> allRootGroups, Map<Long, DynamicObject> groupIdMap,
        Map<Long, DynamicObject> groupIdParentMap) {
        // 生成配置对象
        QuaStdRankEntryConfig config = new QuaStdRankEntryConfig();
        // Reads one rank config page and its capacity-group sub-pages into a
        // QuaStdRankEntryConfig. The page ids come from the cache keys that
        // initQuaStdRankConfigTabPage and the sub-pages registered.
        IPageCache pageCache = this.getPageCache();
        // 等级获取规则配置页面
        String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
        IFormView tabPageView = this.getView().getView(pageId);

        if (tabPageView == null) {
            return config;
        }
        IDataModel tabPageModel = tabPageView.getModel();
        DynamicObject configDataEntity = tabPageModel.getDataEntity();
        String islimitexdate = configDataEntity.getString("islimitexdate");
        Integer expirydate = (Integer)configDataEntity.get("expirydate");
        String expirydateunit = configDataEntity.getString("expirydateunit");
        DynamicObject assessform = configDataEntity.getDynamicObject("assessform");
        String description = configDataEntity.getString("description");
        config.setQuaRankEntryId(quaRankEntryId);
        config.setIsLimitExDate(islimitexdate);
        config.setExpiryDate(expirydate);
        config.setExpiryDateUnit(expirydateunit);
        config.setAssessForm(HRDyObjectPropUtil.getId(assessform));
        config.setDescription(description);
        // The filter grid state is stored as a JSON string, so the rule condition can be handed
        // back to a rebuilt page unchanged.
        config.setRuleConditionTag(
            SerializationUtils.toJsonString(((FilterGrid)tabPageView.getControl("filtergridap")).getFilterGridState()
                .getFilterCondition()));
        // 等级的自定义字段
        String rankFieldValue = this.getPageCache().get("rankextendJson");
        // Extend-field values are read from the page entity using the cached rank descriptor, so
        // only the fields listed there are captured.
        config.setConfigMap(QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue, configDataEntity));
        // 容量群组 的配置信息
        List<CapGroupInfo> capGroupInfos = new ArrayList<>(allRootGroups.size());
        // Both checked and unchecked root groups are captured, in card order. Input on a group
        // that is unchecked and later checked again is therefore kept.
        for (Tuple<Long, Boolean> rootGroup : allRootGroups) {
            Long rootGroupId = rootGroup.item1;
            Boolean isCheck = rootGroup.item2;
            String pageIdCacheKey =
                String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
            IFormView rankGroupFlexView = this.getView().getView(pageCache.get(pageIdCacheKey));
            if (rankGroupFlexView == null) {
                // 对应的容量群组子页面不存在时跳过
                continue;
            }
            DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
            boolean isSelfAssess = rankGroupModel.getBoolean("isselfassess");
            boolean isExaminerAssess = rankGroupModel.getBoolean("isexaminerassess");
            CapGroupInfo capGroupInfo = new CapGroupInfo();
            capGroupInfo.setCapacityGroupId(rootGroupId);
            capGroupInfo.setCheck(isCheck);
            capGroupInfo.setSelfAssess(isSelfAssess);
            capGroupInfo.setExaminerAssess(isExaminerAssess);
            // 自定义字段信息
            String groupFieldValue = this.getPageCache().get("groupExtendJson");
            capGroupInfo.setGroupMap(QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, rankGroupModel));
            // 获取容量项
            DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
            // Rows without an item are left out of the cache load only. The path map then simply
            // has no entry for them.
            Set<Long> capItemIdSet = capItemRankItems.stream().filter(entryRow -> entryRow.getDynamicObject("capacityitem") != null)
                .map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("capacityitem")))
                .collect(Collectors.toSet());
            Map<Object, DynamicObject> capacityItemMap =
                BusinessDataServiceHelper.loadFromCache(capItemIdSet.toArray(), "hbss_capacityitem");
            // 容量项id-->容量组继承路径
            Map<Long, CapItemInfo> pathMap = this.getGroupInheritPathInfoMap(capacityItemMap, groupIdMap, groupIdParentMap);
            List<CapItemInfo> capItemInfos = new ArrayList<>();
            for (DynamicObject capItemRankItem : capItemRankItems) {
                long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                long itemGradeId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capaitementry"));
                // An item without a path entry gets empty id and name paths instead of failing.
                String idPath = pathMap.get(itemId) == null ? StringUtils.EMPTY : pathMap.get(itemId).getGroupInheritPathId();
                String namePath = pathMap.get(itemId) == null ? StringUtils.EMPTY : pathMap.get(itemId).getGroupInheritPathName();
                CapItemInfo capItemInfo = new CapItemInfo();
                capItemInfo.setCapItemId(itemId);
                capItemInfo.setCapItemEntryId(itemGradeId);
                capItemInfo.setGroupInheritPathId(idPath);
                capItemInfo.setGroupInheritPathName(namePath);
                String itemFieldValue = this.getPageCache().get("itemExtendJson");
                capItemInfo.setItemMap(QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, capItemRankItem));
                capItemInfos.add(capItemInfo);
            }
            capGroupInfo.setCapItemInfos(capItemInfos);
            capGroupInfos.add(capGroupInfo);
        }
        config.setCapGroupInfos(capGroupInfos);
        return config;
    }

    /**
     * The "rankscheme" page-cache value works as a one-shot guard. With no guard, the chosen
     * scheme is replaced by its sourcevid and the guard is set to "false". The next rankscheme
     * change that finds the guard set only clears it, so the replaced value is not converted again
     * and no second confirmation appears.
     */
    private void rankSchemeChange(PropertyChangedArgs e, String changeProperty) {
        if (!"rankscheme".equals(changeProperty)) {
            return;
        }
        String flag = this.getView().getPageCache().get("rankscheme");
        if (StringUtils.isEmpty(flag)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject qualiRankObj = dataEntity.getDynamicObject("rankscheme");
            if (qualiRankObj != null) {
                Long rankschemeSourceVid = dataEntity.getDynamicObject("rankscheme").getLong("sourcevid");
                this.getView().getPageCache().put("rankscheme", "false");
                this.getModel().setValue("rankscheme", rankschemeSourceVid);
            }
            ChangeData[] changeSet = e.getChangeSet();
            // The user is asked to confirm only when there was a previous scheme. The first choice
            // on a blank form has no rank data to lose. The old id is kept so that a "No" reply
            // can restore it.
            if (changeSet != null && changeSet.length > 0 && changeSet[0].getOldValue() != null) {
                this.getPageCache().put("oldrankschemeid", ((DynamicObject)changeSet[0].getOldValue()).getString("id"));
                String message = ResManager.loadKDString("切换任职资格等级后，已填的等级信息将被清除。确认切换？",
                    "QualiStandardEditPlugin_20", "tdc-caqm-formplugin", new Object[] {});
                this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("rankschemeSureChange", this));
            }
        } else {
            this.getView().getPageCache().put("rankscheme", null);
        }
    }

    /**
     * Clears the three entries that mirror the right tree. The caller decides whether the tree
     * itself is reset as well.
     */
    private void deleteTreeEntryData() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("qualijobseqentity");
        model.deleteEntryData("qualijobfamilyentity");
        model.deleteEntryData("qualijobclassentity");
    }

    /**
     * Collects capacity storages for each leaf path of the right tree, such as
     * "5;jobseq2;jobfamily3;jobclass4". Results are not de-duplicated here; showStorageMsg keeps
     * one row per storage number.
     */
    private List<DynamicObject> getStorageInfo() {
        // 获取容量储备
        List<DynamicObject> allCapcityStorage = new ArrayList<>();
        IPageCache pageCache = this.getView().getPageCache();
        String rightRootString = pageCache.get("rightTreeCache");
        if (StringUtils.isEmpty(rightRootString)) {
            logger.info("右树缓存为空");
            return allCapcityStorage;
        }
        List<String> pathStrList = getPathStrList(rightRootString);
        if (!CollectionUtils.isEmpty(pathStrList)) {
            logger.info("右树路径解析集合为：" + pathStrList.toString());
        }
        Long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
        // Without a create org no query runs, so the storage section shows as empty.
        if (createOrgId == null || createOrgId == 0) {
            logger.info("createOrgId value is {}", createOrgId);
            return allCapcityStorage;
        }
        for (String strPath : pathStrList) {
            String[] split = strPath.split(";");
            // Paths of up to four segments run one query, and a missing level becomes id 0 through
            // getJobId. For example "5;jobseq2" queries scheme 5, sequence 2, family 0 and class
            // 0.
            if (split.length <= 4) {
                Map<String, Object> params = new HashMap<>();
                params.put("jobScmId", this.getJobId(split, 0));
                params.put("jobSeqId", this.getJobId(split, 1));
                params.put("jobFamilyId", this.getJobId(split, 2));
                params.put("jobClassId", this.getJobId(split, 3));
                params.put("createOrgId", createOrgId);
                List<DynamicObject> capcityStorages = hrtiService.queryCapacityStorage(params);
                if (!CollectionUtils.isEmpty(capcityStorages)) {
                    allCapcityStorage.addAll(capcityStorages);
                }
                continue;
            }
            // Longer paths hold nested subclasses. One query runs per class segment from index 3:
            // "5;jobseq2;jobfamily3;jobclass4;jobclass9" queries class 4 and then class 9, each
            // with sequence 2 and family 3.
            for (int i = 0; i < split.length - 3; i++) {
                Map<String, Object> params = new HashMap<>();
                params.put("jobScmId", this.getJobId(split, 0));
                params.put("jobSeqId", this.getJobId(split, 1));
                params.put("jobFamilyId", this.getJobId(split, 2));
                params.put("jobClassId", this.getJobId(split, 3 + i));
                params.put("createOrgId", createOrgId);
                List<DynamicObject> capcityStorages = hrtiService.queryCapacityStorage(params);
                if (!CollectionUtils.isEmpty(capcityStorages)) {
                    allCapcityStorage.addAll(capcityStorages);
                }
            }
        }
        return allCapcityStorage;
    }

    /**
     * The editable state of the number field decides whether base-tab checks, the uniqueness check
     * and the save button apply.
     */
    private boolean controlIsEditable() {
        TextEdit number = this.getControl("number");
        return number.checkEditFieldStatus();
    }

    /**
     * "Yes" to the rank scheme confirmation clears all rank configuration. "No" restores the old
     * scheme id inside beginInit/endInit, so the restore does not start the rankSchemeChange
     * confirmation again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("rankschemeSureChange".equals(e.getCallBackId()) && "Yes".equals(e.getResultValue())) {
            // 清空等级配置
            this.clearRankLevelConfig();
        } else if ("rankschemeSureChange".equals(e.getCallBackId()) && "No".equals(e.getResultValue())) {
            Long oldRankSchemeId = Long.parseLong(this.getPageCache().get("oldrankschemeid"));
            this.getModel().beginInit();
            this.getModel().setValue("rankscheme", oldRankSchemeId);
            this.getView().updateView();
            this.getModel().endInit();
        }
    }

    /**
     * The guard is set to "1" first, so nulling the two rank combos does not make propertyChanged
     * snapshot or rebuild. It is reset to "0" only after the rebuild, when the combos are empty
     * and the rank tab is hidden.
     */
    private void clearRankLevelConfig() {
        this.getPageCache().put("rankSchemeChanged", "1");
        this.getModel().setValue("lowestrankcombo", null);
        this.getModel().setValue("highstrankcombo", null);
        this.getModel().deleteEntryData("qualicaprankentry");
        this.getModel().deleteEntryData("qualirequireentity");
        this.getModel().setValue("choosedgroup", null);
        // 清空等级配置的页面缓存
        this.removeConfigCache();
        // 页面容量群组分录选中状态取消
        DynamicObjectCollection rootGroupCardEntry =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("levelonegroupentryentity");
        for (int i = 0; i < rootGroupCardEntry.size(); i++) {
            // Every card is unchecked row by row, and the select-all flag set below then makes the
            // next build check every group found for the new scheme.
            this.getModel().setValue("levelonegroupischeck", false, i);
        }
        this.getView().updateView("levelonegroupentryentity");
        this.getPageCache().put("loadChooseAllRootGroupCardEntryFlex", "1");
        this.initRankAndGroupData();
        this.getPageCache().put("rankSchemeChanged", "0");
    }

    /**
     * Drops every "rankConfigCache-" snapshot, so the next build of the grade tab reads from the
     * saved entries instead of stale page input.
     */
    private void removeConfigCache() {
        Map<String, String> allPageCache = this.getPageCache().getAll();
        List<String> removeKeys =
            allPageCache.keySet().stream().filter(pageCacheKey -> pageCacheKey.startsWith("rankConfigCache-"))
                .collect(Collectors.toList());
        this.getPageCache().batchRemove(removeKeys);
    }

    /**
     * Clears the search text and the tree cache. Because the cache was just set to null,
     * initTreeView always redraws the tree as a bare "all" root.
     */
    private void resetCsk(String searchControlName, String cacheKey, String treeControlName) {
        Search search = this.getControl(searchControlName);
        search.setSearchKey(StringUtils.EMPTY);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(cacheKey, null);
        this.initTreeView(pageCache.get(cacheKey), treeControlName);
    }

    /**
     * Builds the left tree in three passes: scheme to sequence, sequence to family, and family to
     * class with subclasses. Every node id has the form "<schemeId>:<field><id>". Only the first
     * id in the list is used as the scheme.
     */
    private void constructCskLeftTree(List<Long> framejobIdList) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        TreeNode rootTree = this.getRootTreeNode();
        // 序列关联
        DynamicObject[] seqArr = this.hbjmJobApplicationService.getScmAndSeqRelation(dataEntity, framejobIdList);
        List<DynamicObject> seqList = Lists.newArrayList(seqArr);
        Map<String, TreeNode> seqTreeNodeMap = this.setScmAndSeqTreeNode(framejobIdList.get(0).toString(), seqList, rootTree);
        // 序列族关联
        DynamicObject[] familyArr = this.hbjmJobApplicationService.getSeqAndFamilyRelation(dataEntity, framejobIdList);
        List<DynamicObject> faimlyList = Lists.newArrayList(familyArr);
        Map<String, TreeNode> familyTreeNodeMap =
            this.setSeqAndFamilyTreeNode(framejobIdList.get(0).toString(), faimlyList, seqTreeNodeMap);
        // 族类关联
        DynamicObject[] classAndSubClassArr =
            this.hbjmJobApplicationService.getFamilyAndClassRelation(dataEntity, framejobIdList);
        List<DynamicObject> classAndSubClassList = Lists.newArrayList(classAndSubClassArr);
        this.setFamilyAndClassTreeNode(framejobIdList.get(0).toString(), classAndSubClassList, familyTreeNodeMap, "jobscmtree");
        TreeView leftTreeView = this.getControl("jobscmtree");
        leftTreeView.deleteAllNodes();
        leftTreeView.setRootVisible(true);
        leftTreeView.addNodes(rootTree.getChildren());
        IPageCache pageCache = this.getPageCache();
        // The cache stores the root's children, which is a list holding the single scheme node.
        // refreshRightTreeFromCache, constructCskRightTree and the tree search all start from this
        // JSON.
        pageCache.put("initLeftRoot", SerializationUtils.toJsonString(rootTree.getChildren()));
    }

    /**
     * Creates the scheme node under the root and registers each sequence row under it. Scheme id
     * "0" skips every row. The returned sequence node map is the parent map for the family pass.
     */
    private Map<String, TreeNode> setScmAndSeqTreeNode(String scmId, List<DynamicObject> seqArr, TreeNode rootTree) {
        Map<String, TreeNode> scmTreeNodeMap = new HashMap<>(16);
        Map<String, TreeNode> seqTreeNodeMap = new HashMap<>(16);
        Map<String, List<TreeNode>> scmAndSeqNodeListMap = new HashMap<>(16);
        for (DynamicObject object : seqArr) {
            if ("0".equals(scmId)) {
                continue;
            }
            TreeNode scmTreeNode = new TreeNode(rootTree.getId(), scmId,
                ResManager.loadKDString("全部", "QualiStandardEditPlugin_0", "tdc-caqm-formplugin", new Object[] {}));
            // Every sequence row builds a candidate scheme node, but only the first one is
            // attached, so the tree gets one scheme node.
            if (scmTreeNodeMap.get(scmId) == null) {
                rootTree.addChild(scmTreeNode);
                scmTreeNode.setIsOpened(true);
                scmTreeNodeMap.put(scmId, scmTreeNode);
            }
            this.parseDataToMap("jobseq", seqTreeNodeMap, scmAndSeqNodeListMap, object, scmId, scmId);
        }
        this.doTreeNodeRelation(scmTreeNodeMap, scmAndSeqNodeListMap);
        return seqTreeNodeMap;
    }

    /**
     * Builds a node id such as "5:jobseq12" for scheme 5, field jobseq and id 12, and records the
     * node under its parent id for doTreeNodeRelation to attach. Id "0" rows are ignored, and
     * putIfAbsent keeps the first node when an id repeats.
     */
    private void parseDataToMap(String controlName, Map<String, TreeNode> treeNodeMap,
        Map<String, List<TreeNode>> relationNodeListMap, DynamicObject dynamicObject, String scmId,
        String uniqueParentId) {
        String id = CommUtils.parseId(dynamicObject, controlName);
        if ("0".equals(id)) {
            return;
        }
        String uniqueTreeId = CommUtils.appendStr(scmId, ":", controlName, id);
        String name = CommUtils.parseName(dynamicObject, controlName);
        TreeNode treeNode = new TreeNode(uniqueParentId, uniqueTreeId, name);
        CommUtils.setTreeNodeListMap(treeNode, relationNodeListMap);
        treeNodeMap.putIfAbsent(uniqueTreeId, treeNode);
    }

    // ---- members formerly in QualiStandardEditPlugin.3.java ----

    // ==================================处理树形列表==================================
    /**
     * 将子节点挂到对应父节点下
     */
    private void doTreeNodeRelation(Map<String, TreeNode> fatherTreeNodeMap,
                                    Map<String, List<TreeNode>> relationNodeListMap){
        // Parent ids are visited in lexical string order, so children are attached in a stable
        // order. Parents with no recorded children are skipped, and each parent that gets children
        // is expanded.
        List<String> sortUniqueId = fatherTreeNodeMap.keySet().stream().sorted().collect(Collectors.toList());
        for (String id : sortUniqueId) {
            List<TreeNode> treeNodes = relationNodeListMap.get(id);
            if(treeNodes == null || treeNodes.size() == 0){
                continue;
            }else{
                TreeNode fatherNode = fatherTreeNodeMap.get(id);
                fatherNode.addChildren(treeNodes);
                fatherNode.setIsOpened(true);
            }
        }
    }

    /**
     * 设置 职位序列-职位族 树形节点
     */
    private Map<String,TreeNode> setSeqAndFamilyTreeNode(String scmId, List<DynamicObject> familyArr,
                                                         Map<String,TreeNode> seqTreeNodeMap){
        // Each family is attached to its sequence using a parent id built in the same
        // "<scheme>:jobseq<id>" format as the sequence map keys. Rows with sequence id "0" are
        // dropped.
        Map<String,TreeNode> familyTreeNodeMap = new HashMap<>(16);
        Map<String,List<TreeNode>> seqAndFamilyNodeListMap = new HashMap<>(16);
        for (DynamicObject object : familyArr) {
            if("0".equals(scmId)){
                continue;
            }
            String seqId = CommUtils.parseId(object,"jobseq");
            if("0".equals(seqId)){
                continue;
            }
            String seqUniqueId = CommUtils.appendStr(scmId,":","jobseq", seqId);
            parseDataToMap("jobfamily",familyTreeNodeMap,seqAndFamilyNodeListMap,object, scmId, seqUniqueId);
        }
        doTreeNodeRelation(seqTreeNodeMap,seqAndFamilyNodeListMap);
        return familyTreeNodeMap;
    }

    /**
     * Groups class rows by their jobclasslevel and processes the levels in ascending string order.
     * Level "1" attaches to families, and each deeper level attaches to the nodes made at the
     * level before it.
     */
    private void setFamilyAndClassTreeNode(String scmId, List<DynamicObject> classAndSubClassArr,
                                           Map<String,TreeNode> familyTreeNodeMap, String constructTree){
        Map<String, List<DynamicObject>> classAndSubClassMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : classAndSubClassArr) {
            // 职位类型为空的数据跳过，不报错
            if(dynamicObject.get("jobclass") == null){
                continue;
            }
            String jobclasslevel = ((DynamicObject) dynamicObject.get("jobclass")).getString("jobclasslevel");
            if(classAndSubClassMap.get(jobclasslevel) == null){
                classAndSubClassMap.put(jobclasslevel, Lists.newArrayList(dynamicObject));
            }else{
                classAndSubClassMap.get(jobclasslevel).add(dynamicObject);
            }
        }
        List<String> sortJobclasslevelList = classAndSubClassMap.keySet().stream().sorted().collect(Collectors.toList());
        Map<String, TreeNode> classTreeNodeMap = new HashMap<>(16);
        for (String jobclasslevel : sortJobclasslevelList) {
            // jobclasslevel为1时，父级为职位族，否则为职位类型
            if("1".equals(jobclasslevel)){
                Map<String, List<TreeNode>> familyAndClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> classObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : classObjects) {
                    if("0".equals(scmId)){
                        continue;
                    }
                    String familyId;
                    // 职位条线树直接取职位族，否则从职位类型下取职位族
                    if("jobscmtree".equals(constructTree)){
                        familyId = CommUtils.parseId(object,"jobfamily");
                    }else{
                        familyId = object.getDynamicObject("jobclass").getDynamicObject("jobfamily").getString("id");
                    }
                    if("0".equals(familyId)){
                        continue;
                    }
                    String familyUniqueId = CommUtils.appendStr(scmId, ":","jobfamily", familyId);
                    parseDataToMap("jobclass",classTreeNodeMap,familyAndClassNodeListMap,object, scmId, familyUniqueId);
                }
                doTreeNodeRelation(familyTreeNodeMap,familyAndClassNodeListMap);
            }else{
                Map<String, TreeNode> sonClassTreeNodeMap = new HashMap<>(16);
                Map<String, List<TreeNode>> sonClassAndParentClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> subClassObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : subClassObjects) {
                    if("0".equals(scmId)){
                        continue;
                    }
                    // Subclass rows hang under their parent class, whose node id is rebuilt as
                    // "<scheme>:jobclass<parentId>".
                    DynamicObject parentClassObject = (DynamicObject) ((DynamicObject) object.get("jobclass")).get("parent");
                    String parentClassId = parentClassObject.getString("id");
                    if("0".equals(parentClassId)){
                        continue;
                    }
                    String parentClassUniqueId = CommUtils.appendStr(scmId, ":","jobclass", parentClassId);
                    parseDataToMap("jobclass",sonClassTreeNodeMap,sonClassAndParentClassNodeListMap,object, scmId, parentClassUniqueId);
                }
                doTreeNodeRelation(classTreeNodeMap,sonClassAndParentClassNodeListMap);
                // 赋值，以便后续递归类型树
                classTreeNodeMap = sonClassTreeNodeMap;
            }
        }
    }


    /**
     * For save and the three confirm-change operations, this turns the rank pages into entry rows
     * before the operation runs. It first validates, and cancels the click with one combined tip
     * if anything is missing.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String opKey = ((Button) source).getOperationKey();
        if("insertdata_his".equals(opKey)){

        }
        if("save".equals(opKey)||isConfireChangeBtn(opKey)){
            Tab tab = (Tab)this.getControl("quaranktab");
            // The rank tab is hidden when there is no scheme or no rank in range, so there is
            // nothing to flatten and the operation goes ahead unchanged.
            if(tab.isInvisible()){
                return;
            }
            // When outdated references are found, a dialog opens and the operation is cancelled.
            // The user saves again after the cleanup.
            if (dataChangeCheck(opKey)) {
                evt.setCancel(true);
                return;
            }
            IPageCache pageCache = this.getView().getPageCache();
            // At least one root group must be checked; otherwise the click is cancelled with a tip
            // about the assessment dimensions.
            List<Long> selectedRootGroupIds = getRootGroups(true);//过滤掉未选择的数据
            if(selectedRootGroupIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写“评估维度”。", "QualiStandardEditPlugin_10", "tdc-caqm-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
            Set<Long> quaRankEntryIds = getSelectedQuaRankIds();
            List<Long> allGroupIds = getRootGroups(false);//不用过滤掉未选择的数据
            // All root group ids, checked or not, are stored. getAllLevelOneGroup reads
            // choosedgroup in view and modify mode to rebuild the cards.
            this.getModel().setValue("choosedgroup", allGroupIds.toArray());
            List<String> nullFields = new ArrayList<>();
            List<Map<String, Object>> rankEntryMapList = new ArrayList<>(quaRankEntryIds.size());
            List<Map<String, Object>> requireEntryMapList = new ArrayList<>(quaRankEntryIds.size());
            for (Long quaRankEntryId : quaRankEntryIds) {
                String tabPageName = pageCache.get("tabPageName-" + quaRankEntryId);
                String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
                IFormView tabPageView = this.getView().getView(pageId);
                // A rank whose page is not open is skipped: nothing is validated and no rows are
                // produced for it.
                if (tabPageView == null) {
                    // 页面未加载时跳过不做处理
                    continue;
                }
                IDataModel tabPageModel = tabPageView.getModel();
                DynamicObject configDataEntity = tabPageModel.getDataEntity();
                //1.校验有效性
                String islimitexdate = configDataEntity.getString("islimitexdate");
                // When islimitexdate is "1", expiry is forced to null and the unit to a single
                // space, whatever the page holds.
                Integer expirydate = "1".equals(islimitexdate) ? null : (Integer) configDataEntity.get("expirydate");
                String expirydateunit = "1".equals(islimitexdate) ? " " : configDataEntity.getString("expirydateunit");
                //过滤条件
                FilterGrid filtergridap = tabPageView.getControl("filtergridap");
                String conditionTag = SerializationUtils.toJsonString(filtergridap.getFilterGridState().getFilterCondition());
                // Validity rules: a blank flag is reported; a flag of "0" needs both a number and
                // a unit, with the number in 0..99 inclusive. For example, 120 months is reported
                // and 0 passes. Other flag values are not checked.
                if (HRStringUtils.isBlank(islimitexdate)) {
                    nullFields.add(ResManager.loadKDString("{0}-任职资格有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                } else if (HRStringUtils.equals("0", islimitexdate)) {
                    if (expirydate == null || HRStringUtils.isBlank(expirydateunit)) {
                        nullFields.add(ResManager.loadKDString("{0}-任职资格有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                    } else {
                        if (expirydate != null) {
                            boolean outOfRange = expirydate.intValue() < 0 || expirydate.intValue() > 99;
                            if (outOfRange) {
                                nullFields.add(ResManager.loadKDString("{0}-任职资格有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                            }
                        }
                    }
                }
                DynamicObject assessform = configDataEntity.getDynamicObject("assessform");
                if (HRObjectUtils.isEmpty(assessform)) {
                    nullFields.add(ResManager.loadKDString("{0}-考核形式", "QualiStandardEditPlugin_13", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                }
                String description = configDataEntity.getString("description");
                //2.组装任职要求数据
                Map<String, Object> requireMap = new HashMap<>(16);
                requireMap.put("qualirankinfoid", quaRankEntryId);
                requireMap.put("islimitexdate", islimitexdate);
                requireMap.put("expirydate", expirydate);
                requireMap.put("expirydateunit", expirydateunit);
                requireMap.put("assessform", assessform);
                requireMap.put("requiredes", description);
                requireMap.put("rulecondition_tag", conditionTag);
                //2.1校验任职资格简介扩展必填字段
                String rankFieldValue = (String) this.getPageCache().get("rankextendJson");
                Map<String, Object> rankExtendMap = QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue, configDataEntity);
                List<String> rankCheckList = QuaStandardFormService.checkExtendMustInput(rankFieldValue, rankExtendMap);
                // Message texts already added for this rank are remembered, so two items missing
                // the same extend field in the same group produce a single message.
                Set<String> existsErrorMsg = new HashSet<>(8);
                if (HRCollUtil.isNotEmpty(rankCheckList)) {
                    for (String name : rankCheckList) {
                        String errorTips = ResManager.loadKDString("{0}-{1}", "QualiStandardEditPlugin_15", "tdc-caqm-formplugin", new Object[]{tabPageName, name});
                        if (existsErrorMsg.contains(errorTips)) {
                            continue;
                        }
                        existsErrorMsg.add(errorTips);
                        nullFields.add(errorTips);
                    }
                }
                requireMap.putAll(rankExtendMap);
                requireEntryMapList.add(requireMap);
                //3、遍历已选维度
                for (Long rootGroupId : selectedRootGroupIds) {
                    // Sub-pages exist only for root groups the user opened. Checked groups without
                    // a page are neither validated nor turned into rows.
                    String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
                    IFormView rankGroupFlexView = this.getView().getView(pageCache.get(pageIdCacheKey));
                    if (rankGroupFlexView == null) {
                        // 此为未维护的维度弹窗，未加载不校验
                        continue;
                    }
                    DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
                    DynamicObject rootGroup = rankGroupModel.getDynamicObject("capacitygroup");
                    String rootGroupName = rootGroup.getString("name");
                    String rootGroupType = rootGroup.getString("type");
                    boolean isSelfAssess = rankGroupModel.getBoolean("isselfassess");
                    boolean isExaminerAssess = rankGroupModel.getBoolean("isexaminerassess");
                    DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
                    // An empty group is reported but processing continues, so every other missing
                    // field is still collected in the same pass.
                    if (capItemRankItems.isEmpty()) {
                        nullFields.add(ResManager.loadKDString("{0}-{1}", "QualiStandardEditPlugin_15", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                    }
                    //获取所有能力素质项
                    Set<Long> capItemIdSet = capItemRankItems.stream().filter(entryRow -> entryRow.getDynamicObject("capacityitem") != null).map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("capacityitem"))).collect(Collectors.toSet());
                    // Items and all capacity groups are loaded again for each group page to build
                    // the inheritance path of every item.
                    Map<Object, DynamicObject> capacityItemMap = BusinessDataServiceHelper.loadFromCache(capItemIdSet.toArray(), "hbss_capacityitem");
                    Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
                    Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream().collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
                    Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
                    for (DynamicObject group : allCapacityGroupMap.values()) {
                        idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
                    }
                    Map<Long, CapItemInfo> pathMap = getGroupInheritPathInfoMap(capacityItemMap, idMap, idParentMap);
                    // 维度和能力素质项扩展字段
                    String groupFieldValue = (String) this.getPageCache().get("groupExtendJson");
                    String itemFieldValue = (String) this.getPageCache().get("itemExtendJson");
                    // 校验一次维度扩展字段是否未填
                    Map<String, Object> groupExtendMap = QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, rankGroupModel);
                    List<String> groupCheckList = QuaStandardFormService.checkExtendMustInput(groupFieldValue, groupExtendMap);
                    if (HRCollUtil.isNotEmpty(groupCheckList)) {
                        for (String name : groupCheckList) {
                            String errorTips = ResManager.loadKDString("{0}-{1}-{2}", "QualiStandardEditPlugin_32", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName, name});
                            if (existsErrorMsg.contains(errorTips)) {
                                continue;
                            }
                            existsErrorMsg.add(errorTips);
                            nullFields.add(errorTips);
                        }
                    }
                    boolean itemIdIsNull = false;
                    boolean itemGradeIdIsNull = false;
                    for (DynamicObject capItemRankItem : capItemRankItems) {
                        long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                        // Each flag allows one message per group, however many rows lack an item
                        // or a grade.
                        if (!itemIdIsNull && itemId == 0L) {
                            itemIdIsNull = true;
                            nullFields.add(ResManager.loadKDString("{0}-{1}-能力素质项", "QualiStandardEditPlugin_16", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                        }
                        long itemGradeId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capaitementry"));
                        if (!itemGradeIdIsNull) {
                            // 维度类型为1时等级必录
                            if ("1".equals(rootGroupType) && itemGradeId == 0L) {
                                itemGradeIdIsNull = true;
                                nullFields.add(ResManager.loadKDString("{0}-{1}-等级设置", "QualiStandardEditPlugin_17", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                            }
                        }
                        // Items with no resolvable group path get an empty groupinheritpath.
                        String groupinheritpath = pathMap.get(itemId) == null ? "" : pathMap.get(itemId).getGroupInheritPathId();
                        Map<String, Object> rankMap = new HashMap<>(16);
                        rankMap.put("itemid", itemId);
                        rankMap.put("itemgradeid", itemGradeId);
                        rankMap.put("gradeid", quaRankEntryId);
                        rankMap.put("isselfassess", isSelfAssess);
                        rankMap.put("isexaminerassess", isExaminerAssess);
                        rankMap.put("rootgroup", rootGroupId);
                        rankMap.put("groupinheritpath", groupinheritpath);
                        // Group-level extend values are copied into every item row of the group,
                        // followed by the row's own item extend values.
                        rankMap.putAll(groupExtendMap);
                        // 校验扩展字段是否为未填，收集未填数据
                        Map<String, Object> itemExtendMap = QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, capItemRankItem);
                        List<String> itemCheckList = QuaStandardFormService.checkExtendMustInput(itemFieldValue, itemExtendMap);
                        if (HRCollUtil.isNotEmpty(itemCheckList)) {
                            for (String name : itemCheckList) {
                                String errorTips = ResManager.loadKDString("{0}-{1}-{2}", "QualiStandardEditPlugin_32", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName, name});
                                if (existsErrorMsg.contains(errorTips)) {
                                    continue;
                                }
                                existsErrorMsg.add(errorTips);
                                nullFields.add(errorTips);
                            }
                        }
                        rankMap.putAll(itemExtendMap);
                        rankEntryMapList.add(rankMap);
                    }
                }
            }
            // Messages are joined with "、" inside one tip: "a", "b" and "c" become "a、b、c".
            if (!nullFields.isEmpty()) {
                StringBuilder nullFieldsBuilder = new StringBuilder();
                for (int i = 0; i < nullFields.size(); i++) {
                    String nullField = nullFields.get(i);
                    if (i == 0) {
                        nullFieldsBuilder.append(nullField);
                        continue;
                    }
                    nullFieldsBuilder.append("、").append(nullField);
                }
                String emptyTips = ResManager.loadKDString("请按要求填写“{0}”。", "QualiStandardEditPlugin_18", "tdc-caqm-formplugin", new Object[]{nullFieldsBuilder.toString()});
                getView().showTipNotification(emptyTips);
                evt.setCancel(true);
                return;
            }
            // Both entries are rebuilt from scratch: exactly one new row per collected map, and
            // each map key is written as a field name of that row. The keys therefore must match
            // the entry's field names.
            getModel().deleteEntryData("qualicaprankentry");
            int[] rankEntryIndex = getModel().batchCreateNewEntryRow("qualicaprankentry", rankEntryMapList.size());
            for (int i = 0; i < rankEntryIndex.length; i++) {
                Map<String, Object> rankEntryMap = rankEntryMapList.get(i);
                int finalI = i;
                rankEntryMap.forEach((key, value) -> {
                    getModel().setValue(key, value, rankEntryIndex[finalI]);
                });
            }
            this.getView().updateView("qualicaprankentry");
            getModel().deleteEntryData("qualirequireentity");
            int[] requireEntryIndex = getModel().batchCreateNewEntryRow("qualirequireentity", requireEntryMapList.size());
            for (int i = 0; i < requireEntryIndex.length; i++) {
                Map<String, Object> requireEntryMap = requireEntryMapList.get(i);
                int finalI = i;
                requireEntryMap.forEach((key, value) -> {
                    getModel().setValue(key, value, requireEntryIndex[finalI]);
                });
            }
            this.getView().updateView("qualirequireentity");
        }
    }

    // ---- members formerly in QualiStandardEditPlugin.4.java ----


    private List<Long> getRootGroups(boolean selectedOrAll) {
        // true returns only the checked root group ids and false returns all of them, both in card
        // order.
        List<Tuple<Long, Boolean>> rootGroups = getRootGroups();
        List<Long> selectedGroupIds = null;
        if (selectedOrAll) {
            selectedGroupIds = rootGroups.stream().filter(group -> group.item2).map(group -> group.item1)
                    .collect(Collectors.toList());
        } else {
            selectedGroupIds = rootGroups.stream().map(group -> group.item1).collect(Collectors.toList());
        }
        return selectedGroupIds;
    }

    /**
     * Pairs each card row's group id with its checkbox state, in row order. An empty entry gives
     * an empty list.
     */
    private List<Tuple<Long, Boolean>> getRootGroups() {
        final List<Tuple<Long, Boolean>> groups = new ArrayList<>();
        DynamicObjectCollection levelOneGroupEntryEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("levelonegroupentryentity");
        if (levelOneGroupEntryEntity.isEmpty()) {
            return groups;
        }

        for (DynamicObject row : levelOneGroupEntryEntity) {
            long groupId = HRDyObjectPropUtil.getId(row.getDynamicObject("levelonegroup"));
            boolean isCheck = row.getBoolean("levelonegroupischeck");
            groups.add(Tuple.create(groupId, isCheck));
        }
        return groups;
    }


    /**
     * Reads the scheme and both rank combos from the data entity and delegates to
     * getRankScopeInScheme.
     */
    private Set<Long> getSelectedQuaRankIds() {
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        final Long lowestRankId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("lowestrankcombo"));
        final Long highestRankId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("highstrankcombo"));

        return getRankScopeInScheme(lowestRankId, highestRankId, rankScheme);
    }

    /**
     * Walks the scheme's rank rows in stored order, starting at the lowest id and including every
     * row up to the highest id. For rows 1, 2, 3 and 4 with low 2 and high 3 the result is {2, 3};
     * with low equal to high 2 it is {2}. A null or 0 id, or a missing scheme, gives an empty set.
     */
    private Set<Long> getRankScopeInScheme(Long lowestRankId, Long highestRankId, DynamicObject rankScheme) {
        Set<Long> quaRankEntryIdSet = new HashSet<>(16);
        if (rankScheme == null) {
            return quaRankEntryIdSet;
        }

        DynamicObjectCollection quaRankEntry = rankScheme.getDynamicObjectCollection("qualirankentry");
        if (lowestRankId == null || lowestRankId == 0 || highestRankId == null || highestRankId == 0) {
            return quaRankEntryIdSet;
        }

        boolean matched = false;
        for (DynamicObject quaRankRow : quaRankEntry) {
            long entryId = quaRankRow.getLong("id");
            if (entryId == lowestRankId || matched) {
                matched = true;
                quaRankEntryIdSet.add(entryId);
            }
            if (entryId == highestRankId) {
                matched = false;
            }
        }
        return quaRankEntryIdSet;
    }


    /**
     * Previous and next step through the tabs, and the add and remove buttons move nodes between
     * the trees. Each refreshes the storage section because the tree choice decides which storages
     * apply.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IPageCache pageCache = this.getPageCache();
        Control source = (Control) evt.getSource();
        if ("upbuttonap".equals(source.getKey())) {
            activeTabByButton(-1);
            showStorageMsg();
            Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("lowestrankcombo"));
            Long highRankId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("highstrankcombo"));
            // Going back snapshots the current rank pages, so the input survives the rebuild that
            // happens when the user moves forward again.
            cacheRankConfig(lowRankId, highRankId);
            Long jobScmId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("jobscm"));
            pageCache.put("lastJobScmId", jobScmId.toString());
        }
        if ("downbuttonap".equals(source.getKey())) {
            showStorageMsg();
            activeTabByButton(1);
            String lastJobScmId = pageCache.get("lastJobScmId");
            Long currentJobScmId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("jobscm"));
            // If the scheme was "5" when going back and is 8 now, the select-all flag is set so
            // the cards for the new scheme start fully checked.
            if (lastJobScmId != null && !lastJobScmId.equals(currentJobScmId.toString())) {
                pageCache.put("loadChooseAllRootGroupCardEntryFlex", "1");
            }
            initRankAndGroupData();
        }
        if ("btn_addjobscm".equals(source.getKey())) {
            // Adding takes the left-tree cache as its source; removing works on the right-tree
            // cache. Both rewrite the right tree and its entries.
            refreshRightTreeFromCache(pageCache, "initLeftRoot", "jobscmtree");
            showStorageMsg();
        }
        if ("btn_removejobscm".equals(source.getKey())) {
            refreshRightTreeFromCache(pageCache, "rightTreeCache", "jobviewtree");
            showStorageMsg();
        }

    }

    
    /**
     * Moving forward requires the current tab to pass checkDataIntegrity; moving back does not.
     * Button visibility keeps the step inside the tab list, since previous is hidden on the first
     * tab and next on the last.
     */
    private void activeTabByButton(int stapValue) {
        final Tab tabControl = (Tab) getControl("tabap");
        final String currentTab = tabControl.getCurrentTab();
        if (stapValue > 0) {
            if (!checkDataIntegrity(currentTab)) {
                return;
            }
        }
        List<Control> items = tabControl.getItems();
        int currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (currentTab.equals(items.get(i).getKey())) {
                currentIndex = i;
                break;
            }
        }
        int nextIndex = currentIndex + stapValue;
        String nextTabKey = items.get(nextIndex).getKey();
        tabControl.activeTab(nextTabKey);
        setButtonFlexVisible(nextTabKey);
        if ("gradetab".equals(nextTabKey)) {
            // Entering the grade tab applies any pending change clearing and resets the model's
            // data-changed flag for non-new pages.
            prepareGradeTabDada();
        }
    }

    // 初始化所有树
    private void initTree() {
        // Chooses how the job trees are filled from the way the page was opened. Only pages
        // carrying saved data rebuild both trees from the entity.
        IPageCache pageCache = getView().getPageCache();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object isChangeValue = customParams.get("isChange");
        Object fromPageValue = customParams.get("fromPage");
        // Change, revise and history-link pages carry saved entries, so the right tree is rebuilt
        // by pruning the left one.
        if (isChangeBtnOrReviseBtn()) {
            constructCskTree(pageCache);// 左右两棵树都需要在本方法加载
        } else if (isHisMsgNumberHyperLink()) {
            constructCskTree(pageCache);// 左右两棵树都需要在本方法加载
        } else if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
                && (customParams.get("iscopy") == null) && (fromPageValue == null)) {
            // A fresh new page has empty caches, so both trees show only the bare "all" root.
            initTreeView(pageCache.get("initLeftRoot"), "jobscmtree");// 初始化左侧树
            initTreeView(pageCache.get("rightTreeCache"), "jobviewtree");// 初始化右侧树
        } else if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
                && customParams.get("iscopy") != null && ((Boolean) customParams.get("iscopy"))) {
            // 如果是复制新增出来的页面，则把左树的父节点重建
            DynamicObject jobScmValue = (DynamicObject) this.getModel().getValue("jobscm");
            // For a copy only the left tree is rebuilt. The right-tree entries were cleared in
            // afterBindData, so the right tree starts empty.
            if (jobScmValue != null) {
                constructCskLeftTree(Lists.newArrayList(jobScmValue.getLong("id")));
            }
        } else if (OperationStatus.EDIT.equals(operationStatus) || OperationStatus.VIEW.equals(operationStatus)) {
            constructCskTree(pageCache);// 左右两棵树都需要在本方法加载
        }
    }

    /**
     * In history change mode, this applies the "dataChangedKey" custom parameter once; the
     * "dataChangedKey" page-cache value of "true" stops a second application. The parameter is
     * either "QualiRankChangedFlag" or a Base64 set of changed item ids.
     */
    private void prepareGradeTabDada() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object dataChangeObj = customParams.get("dataChangedKey");
        Object fromPageValue = customParams.get("fromPage");
        boolean hisPage = fromPageValue == null ? false : "fromHisAction".equals(fromPageValue.toString());
        boolean cleanFlag = !("true").equals(this.getView().getPageCache().get("dataChangedKey"));
        if (dataChangeObj != null && hisPage && cleanFlag) {
            String dataChangeStr = dataChangeObj.toString();
            this.getView().getPageCache().put("dataChangedKey", "true");
            if ("QualiRankChangedFlag".equals(dataChangeStr)) {
                // The guard makes rankSchemeChange only clear itself when the scheme is nulled, so
                // no sourcevid conversion and no confirmation happen.
                this.getView().getPageCache().put("rankscheme", "false");
                this.getModel().setValue("rankscheme", null);// 任职资格等级体系
                clearRankLevelConfig();
                return;
            }
            // Rank rows whose itemid is in the set are removed. Their row indexes are collected
            // first and deleted in one call.
            Set<Long> changedItemHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(dataChangeStr);
            if (!CollectionUtils.isEmpty(changedItemHisIds)) {
                List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
                DynamicObjectCollection capRankEntry = this.getModel().getEntryEntity("qualicaprankentry");
                for (int i = 0; i < capRankEntry.size(); i++) {
                    DynamicObject row = (DynamicObject) capRankEntry.get(i);
                    long itemId = row.getLong("itemid");
                    if (changedItemHisIds.contains(itemId)) {
                        shouldRemoveRowIndexList.add(i);
                    }
                }
                if (!shouldRemoveRowIndexList.isEmpty()) {
                    this.getModel().deleteEntryRows("qualicaprankentry",
                            shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
                }
            }
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Object fromHisPageToEditValue = customParams.get("fromHisPageToEdit");
        // True for every page except a plain new one, including new pages opened for change,
        // revise or from history.
        boolean flag = fromHisPageToEditValue != null || !OperationStatus.ADDNEW.equals(status)
                || isChangeBtnOrReviseBtn() || isHisMsgNumberHyperLink();
        if (flag) {
            CommUtils.setMethodExecTimes(getView(), "initQualiRequireEntryRow");
        }
        if (flag) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 构建基地序列树
     * @param pageCache
     */
    private void constructCskTree(IPageCache pageCache) {
        // Builds the left tree from the job scheme and then derives the right tree from it.
        DynamicObject jobScmValue = (DynamicObject) this.getModel().getValue("jobscm");// 基地序列
        if (jobScmValue != null) {
            constructCskLeftTree(Lists.newArrayList(jobScmValue.getLong("id")));
        }
        DynamicObjectCollection jobSeqEntryEntity = this.getModel().getEntryEntity("qualijobseqentity");
        if (jobSeqEntryEntity.size() >= 0) {
            constructCskRightTree(pageCache,jobScmValue);
        }
    }

    // 重构右树
    private void constructCskRightTree(IPageCache pageCache, DynamicObject jobScmValue) {
        // Builds the right tree by copying the left-tree JSON and deleting every node whose id is
        // not among the saved sequence, family and class rows. For example, if scheme 5 has
        // families 2 and 3 under sequence 1 and only sequence 1 and family 2 are saved, family 3
        // is removed.
        String leftRootJsonString = pageCache.get("initLeftRoot");
        if (StringUtils.isEmpty(leftRootJsonString)) {
            return;
        }
        // 得到左树的所有子节点ID，key值
        List<TreeNode> leftNodeList = SerializationUtils.fromJsonStringToList(leftRootJsonString, TreeNode.class);
        // Both the top node id and every descendant id are collected, so the pruning can check
        // every id against the saved rows.
        List<String> allTreeIdList = new ArrayList<>(16);
        for (TreeNode node : leftNodeList) {
            allTreeIdList.add(node.getId());
            allTreeIdList.addAll(CommUtils.getChildIdFromTreeNode(node));
        }
        String jobScmId = jobScmValue.getString("id");
        Set<String> containsTextIdSet = new HashSet<>(16);
        // 得到子表里的基地序列ID，key值
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobseqentity")) {
            // Ids are rebuilt in the same "<scheme>:<field><id>" form used for the left tree, so
            // plain string membership decides which nodes stay.
            containsTextIdSet.add(CommUtils.appendStr(new String[]{jobScmId, ":", "jobseq", dynamicObject.getDynamicObject("jobseq").getString("id")}));
        }
        // 得到子表里的基地族ID，key值
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobfamilyentity")) {
            DynamicObject familyDynamicObject = dynamicObject.getDynamicObject("jobfamily");
            if (familyDynamicObject == null) {
                continue;
            }
            containsTextIdSet.add(CommUtils.appendStr(new String[]{jobScmId, ":", "jobfamily", familyDynamicObject.getString("id")}));
        }
        // 得到子表里的基地类ID，key值
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobclassentity")) {
            DynamicObject classDynimicObjiect = dynamicObject.getDynamicObject("jobclass");
            if (classDynimicObjiect == null) {
                continue;
            }
            containsTextIdSet.add(CommUtils.appendStr(new String[]{jobScmId, ":", "jobclass", classDynimicObjiect.getString("id")}));
        }
        // 根据ID删除左树节点，做成右树
        TreeNode rootTreeNode = leftNodeList.get(0);
        // deleteChildNode is called on the scheme node for each id to drop; the kept nodes form
        // the right tree.
        for (String id : allTreeIdList) {
            if (!containsTextIdSet.contains(id)) {
                rootTreeNode.deleteChildNode(id);
            }
        }
        // 把做好的树赋值到右树上，储存在IpageCache中，重置初始化右树
        TreeView rightTreeView = (TreeView) this.getControl("jobviewtree");
        rightTreeView.deleteAllNodes();
        rightTreeView.setRootVisible(true);
        rightTreeView.addNode(rootTreeNode);
        List<TreeNode> list = Lists.newArrayList(rootTreeNode);
        pageCache.put("rightTreeCache", SerializationUtils.toJsonString(list));
    }

    /**
     * Redraws the named tree as a bare "all" root only when the cache is empty. A non-empty cache
     * leaves the tree as it is.
     */
    private void initTreeView(String treeCache, String controlName) {
        if (StringUtils.isEmpty(treeCache)) {
            TreeView treeView = (TreeView) this.getControl(controlName);
            treeView.deleteAllNodes();
            treeView.addNode(getRootTreeNode());
            treeView.setRootVisible(true);
        }
    }

    
    /**
     * Validates the current tab before moving forward. "basemsgtab" checks its own fields first; every
     * tab then runs the range checks. The map from "standMustInputDic" must hold
     * Boolean values for "storage", "createorg" and "number", since they are unboxed directly.
     */
    private boolean checkDataIntegrity(String tab) {
        // The map also supplies the "designorg", "jobscm", "jobseq", "name" and "ctrlstrategy"
        // flags to the checks below, each unboxed directly as well.
        String mustInputStr = this.getPageCache().get("standMustInputDic");
        Map<String, Boolean> mustInputMap = (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(mustInputStr);
        boolean canExecutCode = false;
        switch (tab) {
            case "basemsgtab":
                // Base-tab checks apply only while the number field is editable. The duplicate
                // check runs only after the completeness check passes.
                logger.info("checkDataIntegrity checkDataIntegrity value:{}", controlIsEditable());
                if (controlIsEditable()) {
                    canExecutCode = baseMsgTabDataIntegrity(mustInputMap);
                    if (canExecutCode && controlIsEditable()) {
                        canExecutCode = !isExistsQueryQualiStandardData(mustInputMap);
                    }
                } else {
                    canExecutCode = true;
                }
                break;
            default:
                canExecutCode = true;
                break;
        }
        // Short-circuits: the first failing check shows its tip and the later ones do not run. The
        // range, selected-list and storage checks run on every tab.
        return canExecutCode && rangeApplicationTabDataIntegrity(mustInputMap)
                && rangeApplicationJobSeqEntityDataIntegrity(mustInputMap)
                && storageInfoEmptyCheck(mustInputMap);
    }
    
    /**
     * A storage is required only when flagged. The entry is filled by showStorageMsg from the
     * right-tree paths, so an empty entry means no storage matched.
     */
    private boolean storageInfoEmptyCheck(Map<String, Boolean> mustInputMap) {
        DynamicObjectCollection storageEntity = this.getModel().getEntryEntity("storageentity");
        if (mustInputMap.get("storage") && storageEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先完成相关能力素质库的配置，以获取当前适用范围内可用的能力素质内容。",
                "QualiStandardEditPlugin_25", "tdc-caqm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * The create org and number pair must be unique. The service receives the record id, and in
     * change or revise mode also the boid and the marker "1". It returns true on a duplicate after
     * showing a tip, so the caller negates the result.
     */
    private boolean isExistsQueryQualiStandardData(Map<String, Boolean> mustInputMap) {

        if (mustInputMap.get("createorg") && mustInputMap.get("number")) {
            DynamicObject careteOrgObj = (DynamicObject) this.getModel().getValue("createorg");
            Long id = this.getModel().getDataEntity().getLong("id");
            long createOrgId = careteOrgObj.getLong("id");
            String number = (String) this.getModel().getValue("number");
            Long boid = null;
            String currentVersion = null;
            if (isChangeBtnOrReviseBtn()) {
                boid = (Long) this.getModel().getValue("boid");
                currentVersion = "1";
            }
            boolean existsFlag = qualificationApplicationService.isExistsQueryQualiStandardData(createOrgId, number,
                boid, currentVersion, id);
            if (existsFlag) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "“编码”和“创建组织” 的组合值与其他表单重复，请至少修改一项。", "QualiStandardEditPlugin_12",
                    "tdc-caqm-formplugin", new Object[0]));
            }
            return existsFlag;
        }
        return false;
    }

    /**
     * Change means a new page opened from history ("fromHisAction"); revise means a new page with
     * fromPage "revise". The result is true for either.
     */
    private boolean isChangeBtnOrReviseBtn() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fromPageValue = customParams.get("fromPage");
        Boolean isChange = customParams.get("isChange") == null ? Boolean.FALSE
                : (Boolean) customParams.get("isChange");
        boolean changeBtn = OperationStatus.ADDNEW.equals(status) && fromPageValue != null
                && ("fromHisAction").equals(fromPageValue.toString());
        boolean reviseBtn =
                OperationStatus.ADDNEW.equals(status) && fromPageValue != null && ("revise").equals(fromPageValue.toString());
        return changeBtn || reviseBtn;
    }

    /**
     * A history record opened for edit through its number link.
     */
    private boolean isHisMsgNumberHyperLink() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fromPageValue = customParams.get("fromPage");
        boolean hisMsgNumberHyperLink = OperationStatus.EDIT.equals(status) && fromPageValue != null
                && ("fromHisAction").equals(fromPageValue.toString());
        return hisMsgNumberHyperLink;
    }

    // ---- members formerly in QualiStandardEditPlugin.5.java ----

    /**
     * 基本信息完整性校验
     */
    private boolean baseMsgTabDataIntegrity(Map<String, Boolean> mustInputMap) {
        // Collects the labels of every empty required field in the order create org, number, name,
        // control strategy, and reports them in one combined tip.
        List<String> list = new ArrayList<>(10);

        Object createOrgValue = getModel().getValue("createorg");

        if (mustInputMap.get("createorg") && createOrgValue == null) {
            list.add(ResManager.loadKDString("创建组织", "QualiStandardEditPlugin_4", "tdc-caqm-formplugin", new Object[0]));
        }

        String numberValue = (String)getModel().getValue("number");
        if (mustInputMap.get("number") && StringUtils.isEmpty(numberValue)) {
            list.add(ResManager.loadKDString("编码", "QualiStandardEditPlugin_5", "tdc-caqm-formplugin", new Object[0]));
        }

        OrmLocaleValue nameValue = (OrmLocaleValue)getModel().getValue("name");
        if (mustInputMap.get("name") && StringUtils.isEmpty(nameValue.getLocaleValue())) {
            list.add(ResManager.loadKDString("名称", "QualiStandardEditPlugin_6", "tdc-caqm-formplugin", new Object[0]));
        }

        String value = (String)getModel().getValue("ctrlstrategy");
        if (mustInputMap.get("ctrlstrategy") && StringUtils.isEmpty(value)) {
            list.add(
                ResManager.loadKDString("控制策略", "QualiStandardEditPlugin_7", "tdc-caqm-formplugin", new Object[0]));
        }

        if (list.size() > 0) {
            appendNotification(list);
            return false;
        }

        return true;
    }

    /**
     * 适用范围 - 页签 完整性校验
     */
    private boolean rangeApplicationTabDataIntegrity(Map<String, Boolean> mustInputMap) {
        // Checks that the design org and the job scheme are filled when flagged, with one combined
        // tip.
        List<String> list = new ArrayList<>(10);
        Object designOrgValue = getModel().getValue("designorg");

        if (mustInputMap.get("designorg") && designOrgValue == null) {
            list.add(ResManager.loadKDString("职位体系管理组织", "QualiStandardEditPlugin_8", "tdc-caqm-formplugin",
                new Object[0]));
        }

        Object jobScmValue = getModel().getValue("jobscm");
        if (mustInputMap.get("jobscm") && jobScmValue == null) {
            list.add(ResManager.loadKDString("职位体系方案", "QualiStandardEditPlugin_9", "tdc-caqm-formplugin", new Object[0]));
        }

        if (list.size() > 0) {
            appendNotification(list);
            return false;
        }

        return true;
    }

    /**
     * 组装提示信息
     */
    private void appendNotification(List<String> list) {
        // Joins the labels with "、": ["A", "B"] becomes "A、B". The result is placed into the
        // localized template with MessageFormat.
        String defeatedControlName = "";

        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                defeatedControlName = CommUtils.appendStr(list.get(i));
            }
            if (i > 0) {
                defeatedControlName = CommUtils.appendStr(defeatedControlName, "、", list.get(i));
            }
        }

        getView()
            .showTipNotification(
                MessageFormat.format(ResManager.loadKDString("请按要求填写“{0}”。", "QualiStandardEditPlugin_1",
                    "tdc-caqm-formplugin", new Object[0]), defeatedControlName));
    }

    /**
     * 已选列表子单据 完整性校验
     */
    private boolean rangeApplicationJobSeqEntityDataIntegrity(Map<String, Boolean> mustInputMap) {
        // When flagged, the right tree must have produced at least one sequence row; otherwise an
        // error notification is shown.
        DynamicObjectCollection value = getModel().getEntryEntity("qualijobseqentity");

        if (mustInputMap.get("jobseq") && value.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("“适用范围”的“已选列表”不可为空。",
                "QualiStandardEditPlugin_21", "tdc-caqm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 点击>,<,<<,>>后的刷新
     *
     * @param pageCache 页面缓存信息
     * @param cacheTreeNodeKey 缓存名
     * @param treeControlName 控件名
     */
    private void refreshRightTreeFromCache(IPageCache pageCache, String cacheTreeNodeKey, String treeControlName) {
        // Rebuilds the right tree from one cached tree and the checked ids of the given tree view.
        // Adding keeps the checked left nodes and their ancestors plus everything already on the
        // right. Removing deletes the checked right nodes. The tree view, cache and entries are
        // then rewritten.
        TreeNode rightRoot = new TreeNode();

        // 从缓存中取出树对象
        String cacheRootJsonString = pageCache.get(cacheTreeNodeKey);
        if (cacheRootJsonString == null) {
            return;
        }
        List<TreeNode> cacheNodeList = SerializationUtils.fromJsonStringToList(cacheRootJsonString, TreeNode.class);
        TreeView treeView = (TreeView)getControl(treeControlName);
        List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();

        // With nothing checked, a tip is shown and no tree is changed.
        if (selectedNodeId.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先勾选数据，再进行操作。", "QualiStandardEditPlugin_2",
                "tdc-caqm-formplugin", new Object[0]));
            return;
        }

        Set<String> selectedSet = new HashSet<>(selectedNodeId);

        // 如果是从左树移动则补齐丢失的部分Id
        if ("jobscmtree".equals(treeControlName)) {
            // A checked leaf alone would lose its parents, so addLoseId adds the scheme and
            // intermediate ids. Ids already in the right tree are added too, so earlier additions
            // stay.
            String leftRootJsonString = pageCache.get("initLeftRoot");
            addLoseId(selectedSet, selectedNodeId, leftRootJsonString);

            String rightRootJsonString = pageCache.get("rightTreeCache");
            if (StringUtils.isNotEmpty(rightRootJsonString)) {
                List<TreeNode> rightNodeList =
                    SerializationUtils.fromJsonStringToList(rightRootJsonString, TreeNode.class);
                List<String> rightTreeIds = CommUtils.getAllTreeIdFromTreeNode(rightNodeList);
                selectedSet.addAll(rightTreeIds);
            }
        }

        rightRoot.addChildren(cacheNodeList);

        // 筛选出要删除的部分
        Predicate<TreeNode> predicate;
        // Adding copies the left tree and deletes what is not selected; removing copies the right
        // tree and deletes what is selected.
        if ("initLeftRoot".equals(cacheTreeNodeKey)) {
            predicate = treeNode -> !selectedSet.contains(treeNode.getId());
        }
        else {
            predicate = treeNode -> selectedSet.contains(treeNode.getId());
        }

        // Ids to delete are collected from the cached list before any deletion, so walking the
        // tree is not affected by the deletions.
        List<String> deleteIdList = new ArrayList<>(8);
        getDeleteIdList(cacheNodeList, deleteIdList, predicate);

        for (String id : deleteIdList) {
            // 删除已选中的没用的节点
            rightRoot.deleteChildNode(id);
        }

        TreeView rightTreeView = (TreeView)getControl("jobviewtree");

        rightTreeView.deleteAllNodes();

        // Every node is expanded, so moved nodes are visible in the right tree at once.
        rightRoot.setIsOpened(true);
        openCskRightTree(rightRoot);

        rightTreeView.addNode(rightRoot);
        rightTreeView.setRootVisible(false);
        List<TreeNode> children = rightRoot.getChildren();
        pageCache.put("rightTreeCache", SerializationUtils.toJsonString(children));
        // 如果右树的值为空,则将缓存设置为null
        if (CollectionUtils.isEmpty(children)) {
            // An emptied right tree is stored as null, so initTreeView redraws the bare root and
            // parseTreeAndSetEntry clears the three entries.
            pageCache.put("rightTreeCache", null);
            initTreeView(pageCache.get("rightTreeCache"), "jobviewtree");
        }
        // 解析右树节点拼接成list 分别往三个父模型中设置值
        parseTreeAndSetEntry();

        pageCache.put("justRunOneTime", null);
    }

    /**
     * 移动>,<,<<,>> 4个按钮后 如果点击的是左树 筛选掉的部分ID
     *
     * @param set 已经选中的ID集合
     * @param selectedNodeIds 已经勾选的节点信息
     * @param leftRootJsonString 左树默认进去的缓存key
     */
    private void addLoseId(Set<String> set, List<String> selectedNodeIds, String leftRootJsonString) {

        // 取已选节点ID中冒号前的前缀作为根节点ID
        Map<String, String> rootKeyMap =
            set.stream().collect(Collectors.toMap(str -> str.split(":")[0], str -> str, (oldValue, newValue) -> {
                return newValue;
            }));

        // The part before the first ":" of each checked id is the scheme id: "5:jobclass9" adds
        // "5", so the scheme node always counts as selected.
        set.addAll(rootKeyMap.keySet());

        // 从左树的缓存中获取对象
        List<TreeNode> leftNodeList = SerializationUtils.fromJsonStringToList(leftRootJsonString, TreeNode.class);
        // Only top nodes already counted as selected are walked, and getLostPartId adds the ids on
        // the path to each checked leaf.
        for (TreeNode treeNode : leftNodeList) {
            // 只有父节点为已移动到右树的节点下,同时有子节点的才需要补齐子节点ID
            if (set.contains(treeNode.getId())) {
                List<String> maybeNeedAddIdList = new ArrayList<>(8);
                getLostPartId(maybeNeedAddIdList, treeNode, set, selectedNodeIds);
            }
        }
    }

    /**
     * Depth-first walk keeping the ids from the top node to the current node. At a leaf that is
     * checked, the whole path is added: for 5 → 5:jobseq1 → 5:jobfamily2 → checked leaf
     * 5:jobclass3, it adds the sequence, family and class ids. The path is undone after each child
     * returns.
     */
    private void getLostPartId(List<String> maybeNeedAddIdList, TreeNode parentTreeNode, Set<String> set,
        List<String> selectedNodeIds) {
        if (parentTreeNode.getChildren() == null) {
            if (selectedNodeIds.contains(parentTreeNode.getId())) {
                set.addAll(maybeNeedAddIdList);
            }
            return;
        }
        for (TreeNode treeNode : parentTreeNode.getChildren()) {
            String id = treeNode.getId();
            maybeNeedAddIdList.add(id);
            getLostPartId(maybeNeedAddIdList, treeNode, set, selectedNodeIds);
            // 按String对象删除,而不是按下标删除
            maybeNeedAddIdList.remove(id);
        }
    }

    /**
     * 显示能控项目组信息
     */
    private void showStorageMsg() {

        // 获取能控项目组信息
        List<DynamicObject> storageList = getStorageInfo();
        // 初始化隐藏能控信息
        boolean storageIsEmpty = HRCollUtil.isEmpty(storageList);
        // Shows the storage table or the empty text, depending on whether any storage matched the
        // right-tree paths.
        getView().setVisible(!storageIsEmpty, "storageentityflex");
        getView().setVisible(storageIsEmpty, "emptystoragetext");

        if (storageIsEmpty) {
            getModel().deleteEntryData("storageentity");
            return;
        }

        // The storage item ids are cached as latest-version sourcevids. itemCleaning later swaps
        // outdated ids in this set for current ones.
        Set<Long> capItemVIdSet = storageList.stream()
            .flatMap(s -> s.getDynamicObjectCollection("entryentity").stream())
            .map(row -> row.getLong("capitem.sourcevid")).collect(Collectors.toSet());
        getPageCache().put("capItemsInCapStorage", SerializationUtils.serializeToBase64(capItemVIdSet));
        cacheItemGroupInheritPathInfo(capItemVIdSet);

        // 有能控
        getView().setVisible(true, "storageentityflex", "storagetitleflex");
        // 删除能控分录数据
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.deleteEntryData("storageentity");
        // 设置能控信息
        Set<String> storageNumberSet =
            storageList.stream().map(s -> s.getString("number")).collect(Collectors.toSet());
        // Exactly one row is created per distinct storage number. The loop below fills row j only
        // for the first storage with each number: numbers A, B, A give two rows, A then B.
        getModel().batchCreateNewEntryRow("storageentity", storageNumberSet.size());
        // Rows are filled between beginInit and endInit, with one updateView of the entry
        // afterwards.
        model.beginInit();
        Set<String> existsNumber = new HashSet<>(storageList.size());
        for (int i = 0, j = 0; i < storageList.size(); i++) {
            if (existsNumber.add(storageList.get(i).getString("number"))) {
                getModel().setValue("storage", storageList.get(i).getLong("id"), j);
                getModel().setValue("storagename", storageList.get(i).getString("name"), j);
                getModel().setValue("storagedesc", storageList.get(i).getString("description"), j);
                ++j;
            }
        }
        model.endInit();
        getView().updateView("storageentity");
    }

    /**
     * Stores, under "itemGroupInheritPathInfo", a map from capacity item id to its group path as
     * ids and names, built against all current capacity groups.
     */
    private void cacheItemGroupInheritPathInfo(Set<Long> capItemVIdSet) {
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup",
                "id,name,parentdim", null);
        Map<Long, DynamicObject> groupIdMap = allCapacityGroupMap.values().stream()
                .collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, DynamicObject> groupIdParentMap = new HashMap<>(allCapacityGroupMap.size());
        for (DynamicObject group : allCapacityGroupMap.values()) {
            groupIdParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
        }

        Map<Object, DynamicObject> capacityItemMap =
                BusinessDataServiceHelper.loadFromCache(capItemVIdSet.toArray(), "hbss_capacityitem");
        Map<Long, CapItemInfo> pathMap = getGroupInheritPathInfoMap(capacityItemMap, groupIdMap, groupIdParentMap);
        getPageCache().put("itemGroupInheritPathInfo", SerializationUtils.serializeToBase64(pathMap));
    }

    /**
     * 解析TreeView 设置实体数据
     */
    private void parseTreeAndSetEntry() {
        // Turns the right tree back into entry rows. Sequence ids come from path segment 1, family
        // ids from segment 2, and class ids from segment 3 onwards.
        IPageCache pageCache = getView().getPageCache();
        // 从右树获取数据并设置实体单据数据
        String rightRootString = pageCache.get("rightTreeCache");
        if (StringUtils.isEmpty(rightRootString)) {
            // 如果右树没有数据,则删除所有子模型中的数据
            deleteTreeEntryData();
            return;
        }
        // 根据右树获取序列 族 类三个模型的数据
        List<String> pathStrList = getPathStrList(rightRootString);
        // 设置已选列表的entry
        setDataEntity(pathStrList, "qualijobseqentity", "jobseq", 1);
        // 设置所属序列列表的entry
        setDataEntity(pathStrList, "qualijobfamilyentity", "jobfamily", 2);
        // 设置所属子序列entity
        setDataEntity(pathStrList, "qualijobclassentity", "jobclass", 3);
    }

    /**
     * 解析Tree 将右树组成三个子模型数据
     */
    private List<String> getPathStrList(String rightRootString) {
        // Produces one ";"-separated path per leaf of the right tree. The job scheme must be set,
        // because its id prefix is stripped from every segment.
        List<TreeNode> rightTreeNodeList = SerializationUtils.fromJsonStringToList(rightRootString, TreeNode.class);
        // 存放右树中所有叶子节点的路径
        List<String> pathStrList = new ArrayList<>(8);

        DynamicObject jobScmValue = (DynamicObject)getModel().getValue("jobscm");
        // 获取职位体系id 用于替换替换右侧树id中前缀
        String jobScmId = jobScmValue.getString("id");
        for (TreeNode treeNode : rightTreeNodeList) {
            // Each top node starts its path with its own id, the scheme id, so paths look like
            // "5;jobseq1;jobfamily2".
            getTreePath(treeNode, treeNode.getId(), pathStrList, CommUtils.appendStr(jobScmId, ":"));
        }
        return pathStrList;
    }

    /**
     * 递归获取右树路径 记录到数组中
     *
     * @param fatherTreeNode 父树的节点
     * @param pathStr 解析后的路径id
     * @param pathStrList 存放所有的pathStr
     * @param replaceStr 替换前缀含:的字符串
     */
    private void getTreePath(TreeNode fatherTreeNode, String pathStr, List<String> pathStrList, String replaceStr) {
        // 如果没有子节点则解析出的父节点id即为路径
        if (CollectionUtils.isEmpty(fatherTreeNode.getChildren())) {
            // At a leaf the accumulated path is recorded. Otherwise each child appends ";" plus
            // its id without the "<scheme>:" prefix, recurses, and then removes that segment again
            // before the next child.
            pathStrList.add(pathStr);
            return;
        }
        for (TreeNode treeNode : fatherTreeNode.getChildren()) {
            // 拼接路径
            String appendStr = CommUtils.appendStr(";", treeNode.getId()).replace(replaceStr, "");
            pathStr += appendStr;
            getTreePath(treeNode, pathStr, pathStrList, replaceStr);
            // 拼接完子节点的id 需要剪切掉以便于下次拼接
            pathStr = pathStr.replace(appendStr, "");
        }
    }

    /**
     * 设置三个子模型的数据
     *
     * @param pathStrList 所有的路径组成的list
     * @param entryName 模型标识
     * @param fieldName 子模型中数据对应的字段名
     * @param index 标识设置第几个子模型
     */
    private void setDataEntity(List<String> pathStrList, String entryName, String fieldName, int index) {
        // Rebuilds one entry from the paths. Identical paths are merged first; rows are added
        // through a TableValueSetter and created in one batch inside beginInit/endInit.
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.deleteEntryData(entryName);
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField(fieldName);
        // 获取路径筛选后重复元素
        Set<String> pathStrSet = new HashSet<>(pathStrList);
        for (String str : pathStrSet) {
            // 获取已选中的ID路径
            String[] jobIdArr = str.split(";");
            // 已选列表和所属序列只读取路径中对应下标的ID
            if (index < 3) {
                // Index 1 or 2 reads a single segment. A path too short for that index gives 0 and
                // adds no row.
                Long jobId = getJobId(jobIdArr, index);
                if (jobId == 0) {
                    continue;
                }
                setter.addRow(new Object[] {jobId});
                continue;
            }

            // 所属子序列分录读第4-n个路径中ID
            if (index == 3) {
                if (jobIdArr.length < 4) {
                    continue;
                }
                // For "5;jobseq1;jobfamily2;jobclass3;jobclass4" the class entry gets rows 3 and
                // 4. Paths with fewer than four segments add no class rows.
                for (int i = 3; i < jobIdArr.length; i++) {
                    Long jobId = getJobId(jobIdArr, i);
                    if (jobId == 0) {
                        continue;
                    }
                    setter.addRow(new Object[] {jobId});
                }
            }
        }

        if (setter.getCount() > 0) {
            model.batchCreateNewEntryRow(entryName, setter);
        }
        model.endInit();
        getView().updateView(entryName);
    }

    /**
     * 解析ID字符串
     *
     * @param jobIdArr 职位数组
     * @param index 第几个
     */
    private Long getJobId(String[] jobIdArr, int index) {
        // Strips the "jobseq", "jobfamily" and "jobclass" words and parses the rest as a number:
        // "jobfamily12" gives 12 and the scheme segment "5" gives 5. An index past the end gives
        // 0L, which callers treat as "no id".
        String value;
        try {
            value = jobIdArr[index].replaceAll("jobseq", "").replaceAll("jobfamily", "").replaceAll("jobclass", "");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // 下标越界时返回0,跳过当前分录的设置
            return 0L;
        }
        return Long.parseLong(value);
    }

    /**
     * 将已移动到右树或左树的节点id放入集合,后续需要删除
     *
     * @param rightChildren 上一记录的缓存
     * @param deleteidList 用与接收已移动到右树节点ID的列表
     * @param predicate 筛选条件:在左树则筛选出不在右树的节点,在右树上则筛选出已在右树种的节点
     */
    private void getDeleteIdList(List<TreeNode> rightChildren, List<String> deleteidList,
        Predicate<TreeNode> predicate) {
        // Pre-order walk that tests every node. It descends into children even when the parent
        // matches, so descendants of a matched node are listed too.
        if (rightChildren == null || rightChildren.size() == 0) {
            return;
        }
        for (TreeNode treeNode : rightChildren) {
            if (predicate.test(treeNode)) {
                deleteidList.add(treeNode.getId());
            }
            getDeleteIdList(treeNode.getChildren(), deleteidList, predicate);
        }
    }

    /**
     * 设置右树节点setIsOpened值,用来展开右树
     */
    private void openCskRightTree(TreeNode parentTree) {
        // Expands every node below the given one, recursively.
        if (parentTree.getChildren() == null) {
            return;
        }

        for (TreeNode treeNode : parentTree.getChildren()) {
            treeNode.setIsOpened(true);
            openCskRightTree(treeNode);
        }
    }

    /**
     * 获取树的根节点
     *
     * @return 根节点对象
     */
    private TreeNode getRootTreeNode() {
        // The root has no id, only the localized "all" text, and starts expanded.
        TreeNode rootTree = new TreeNode();
        rootTree.setText(ResManager.loadKDString("全部", "QualiStandardEditPlugin_0", "tdc-caqm-formplugin", new Object[0]));
        rootTree.setIsOpened(true);
        return rootTree;
    }

    /**
     * 搜索事件
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The text is trimmed, so whitespace alone counts as an empty search and restores the
        // whole tree.
        Search search = (Search)searchEnterEvent.getSource();
        String searchText = searchEnterEvent.getText().trim();
        // 左树搜索信息
        if (StringUtils.equals("jobsearchap", search.getKey())) {
            treeSeach(searchText, "initLeftRoot", "jobscmtree");
        }
        // 右树搜索信息
        if (StringUtils.equals("viewsearchap", search.getKey())) {
            treeSeach(searchText, "rightTreeCache", "jobviewtree");
        }
    }

    /**
     * 树搜索
     *
     * @param searchText 查询条件值
     * @param cacheTreeNodeKey 查询缓存Key
     * @param controlName 控件名
     */
    private void treeSeach(String searchText, String cacheTreeNodeKey, String controlName) {
        // A tree with no cached data is left alone. An empty search text redraws the full cached
        // tree under a hidden virtual root.
        TreeView treeView = (TreeView)getControl(controlName);
        IPageCache pageCache = getPageCache();
        // 从缓存中获取原Tree
        String rootString = pageCache.get(cacheTreeNodeKey);
        if (StringUtils.isEmpty(rootString)) {
            return;
        }

        List<TreeNode> treeNodeList = SerializationUtils.fromJsonStringToList(rootString, TreeNode.class);

        TreeNode rootTreeNode = new TreeNode();
        // 根节点是虚拟节点
        if ("".equals(searchText)) {
            treeView.deleteAllNodes();
            rootTreeNode.setIsOpened(true);
            rootTreeNode.addChildren(treeNodeList);
            treeView.addNode(rootTreeNode);
            treeView.setRootVisible(false);
        }
        else {
            doSearch(searchText, treeView, treeNodeList, rootTreeNode);
        }
    }

    // ---- members formerly in QualiStandardEditPlugin.6.java ----



    /**
     * 判断搜索的文本是否在树节点中,并把结果展示在树节点上
     *
     * @param searchText   输入的文本
     * @param treeView     当前树控件
     * @param treeNodeList 树全部的树数据信息最顶级层次,也即一个树
     * @param rootTreeNode 当前的空树
     */
    private void doSearch(String searchText, TreeView treeView, List<TreeNode> treeNodeList, TreeNode rootTreeNode) {

        // 包含搜索文本的树节点结果集
        List<TreeNode> containsTextTreeNodeList = new ArrayList<TreeNode>(8);
        // 保存所有树的id,包括父节点id
        List<String> allTreeIdList = new ArrayList<String>(8);
        // 迭代出全部树的全部树信息（也即一个树）
        for (TreeNode treeNode : treeNodeList) {
            // Top node ids are recorded, but their own text is never compared; only their
            // descendants can match the search.
            allTreeIdList.add(treeNode.getId());
            getContainsSearchTextPathIds(treeNode, containsTextTreeNodeList, allTreeIdList, searchText);

        }
        // 如果未找到,提示并返回空树节点
        if (CollectionUtils.isEmpty(containsTextTreeNodeList)) {
            // With no match, an empty tree and a tip are shown.
            treeView.deleteAllNodes();
            rootTreeNode.setIsOpened(true);
            treeView.addNode(rootTreeNode);
            treeView.setRootVisible(false);
            getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "QualiStandardEditPlugin_3", "tdc-caqm-formplugin", new Object[0]));
            return;
        }
        // 命中节点及其所有父节点
        List<TreeNode> containsTextTreeNodeAndParentNodeList = new ArrayList<TreeNode>(8);
        //将每个子树以及父树都找出来放入上面的数组里
        for (TreeNode treeNode : containsTextTreeNodeList) {
            containsTextTreeNodeAndParentNodeList.add(treeNode);
            // Each match brings along all of its ancestors, found by walking parent ids from the
            // top of the tree.
            getAllParentTreeNode(treeNodeList.get(0), treeNode, containsTextTreeNodeAndParentNodeList, treeNodeList);
        }
        // 将树节点挂到根节点下
        rootTreeNode.addChildren(treeNodeList);
        //将不在上面树里的删除，只保留命中搜索条件的子树
        // 提高查询匹配效率,用 Set 集合减少时间复杂度
        Set<String> containsTextIdSet = new HashSet<String>(16);
        // Ids to keep go into a set for constant-time lookup while pruning.
        for (TreeNode treeNode : containsTextTreeNodeAndParentNodeList) {
            containsTextIdSet.add(treeNode.getId());
        }
        // 删除不包含在containsTextIdSet集合中的节点
        for (String id : allTreeIdList) {
            // Every node that is not a match or an ancestor of one is deleted, including the
            // non-matching children of a matched node. A search that hits a family therefore shows
            // the family without its classes.
            if (!containsTextIdSet.contains(id)) {
                rootTreeNode.deleteChildNode(id);
            }
        }
        //设置到树上
        treeView.deleteAllNodes();
        rootTreeNode.setIsOpened(true);
        // 将过滤后的所有节点数据保存起来
        treeView.addNode(rootTreeNode);
        treeView.setRootVisible(false);
    }

    /**
     * 递归收集所有子级树节点的id,以及文本中包含搜索文本的树节点
     *
     * @param fatherTreeNode              从树信息的第一个树节点开始迭代
     * @param containsTextTreeNodeList    包含了搜索文本的所有树节点
     * @param allTreeIdList               所有树节点,包含文本的树节点,以及没有包含文本的树节点
     * @param searchText                  搜索的文本
     */
    private void getContainsSearchTextPathIds(TreeNode fatherTreeNode, List<TreeNode> containsTextTreeNodeList, List<String> allTreeIdList, String searchText) {

        // 如果没有子级树信息,结束迭代
        if (CollectionUtils.isEmpty(fatherTreeNode.getChildren())) {
            // Post-order walk: every descendant id is recorded, and nodes whose text contains the
            // search text (case-sensitive) are collected.
            return;
        }
        for (TreeNode treeNode : fatherTreeNode.getChildren()) {
            getContainsSearchTextPathIds(treeNode, containsTextTreeNodeList, allTreeIdList, searchText);
            allTreeIdList.add(treeNode.getId());// 节点id
            // 如果当前树节点中的文本包含搜索的文本,记录该树节点
            if (treeNode.getText().contains(searchText)) {
                containsTextTreeNodeList.add(treeNode);// 节点对象
            }
        }
    }

    /**
     * 树节点选中事件
     *
     * @param treeNodeCheckEvent 树节点选中事件对象
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        // Only logs the node id of the checked node.
        TreeView source = (TreeView) treeNodeCheckEvent.getSource();
        source.getKey();
        String currentNodeId = (String) treeNodeCheckEvent.getNodeId();
        logger.info("当前树节点id为：" + currentNodeId);
    }

    /**
     * 根据id获取当前树节点
     *
     * @param node              当前树信息的第一个树节点
     * @param currentNodeId     当前树节点id
     * @param targetTreeNode    当前树节点
     * @return  当前树节点
     */
    private TreeNode getCurrentNodeIdTreeNode(TreeNode node, String currentNodeId, TreeNode targetTreeNode, List<TreeNode> allTreeNode) {
        // 如果树数据为空,返回空树节点
        if (CollectionUtils.isEmpty(node.getChildren())) {
            // Depth-first search of the given node list for the node with the given id. It returns
            // null when the starting node has no children, or when the id is not found below it.
            return null;
        }
        for (TreeNode treeNode : allTreeNode) {
            if (currentNodeId.equals(treeNode.getId())) {
                targetTreeNode = treeNode;
                return targetTreeNode;
            }
            // 迭代出每个树子节点,直到子节点id与当前树子节点id一致
            targetTreeNode = getCurrentNodeIdTreeNode(treeNode, currentNodeId, targetTreeNode, treeNode.getChildren());
            if (targetTreeNode != null) {
                return targetTreeNode;
            }
        }
        return targetTreeNode;
    }

    /**
     * 获取当前节点的父级树节点
     *
     * @param treeNode          当前树信息第一个树节点对象
     * @param currentTreeNode   当前树节点对象
     * @param checkNodeList     包含了搜索文本的所有树节点
     * @param allTreeNode       所有树的树数据
     */
    private void getAllParentTreeNode(TreeNode treeNode, TreeNode currentTreeNode, List<TreeNode> checkNodeList, List<TreeNode> allTreeNode) {
        //判断父节点为空检查结束递归
        if (currentTreeNode == null) {
            // Climbs from the given node through parent ids, adding each ancestor found. It stops
            // when a lookup finds nothing, which happens at the top of the tree because the top
            // node's parent is not in the list.
            return;
        }
        // 获取当前树节点的父级树节点
        TreeNode resultTreeNode = getCurrentNodeIdTreeNode(treeNode, currentTreeNode.getParentid(), null, allTreeNode);
        if (resultTreeNode != null) {
            checkNodeList.add(resultTreeNode);
        }
        // 继续递归查找父级树节点的上级节点
        getAllParentTreeNode(treeNode, resultTreeNode, checkNodeList, allTreeNode);
    }

    /**
     * Clears the given page-cache key, sets the custom parameter "dataChangedKey" and stores all
     * custom parameters as JSON under "customParamMap". prepareGradeTabDada reads "dataChangedKey"
     * from the custom parameters.
     */
    private void sendParamToChangePage(String pageKey, String paramValue) {
        // 清空pageKey对应的页面缓存
        getView().getPageCache().put(pageKey, null);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        customParams.put("dataChangedKey", paramValue);
        // 将界面打开参数写入页面缓存
        getView().getPageCache().put("customParamMap", SerializationUtils.toJsonString(customParams));
    }

    /**
     * 检查业务组织及变更 任职资格等级 考核形式  能力素质维度 及维度项
     * @return true检测到变更  false 未检测到变更
     */
    private boolean dataChangeCheck(String opKey) {
        // 检查数据是否由当前使用组织创建
        String useOrgID = (String)getView().getFormShowParameter().getCustomParam("useorgId");
        // Checks run in a fixed order: owning org, rank scheme version, then the three content
        // checks. The method returns true as soon as a dialog is shown, which makes beforeClick
        // cancel the operation.
        DynamicObject createorg = (DynamicObject)getModel().getValue("createorg");
        String createorgId = String.valueOf(createorg.getPkValue());
        // The create org's primary key must match the "useorgId" custom parameter. A missing
        // parameter never matches, so the change is blocked with a tip.
        if(!createorgId.equals(useOrgID)){
            this.getView().showTipNotification(ResManager.loadKDString("不能变更非本组织创建的数据。", "QualiStandardEditPlugin_22", "tdc-caqm-formplugin", new Object[0]));
            return true;
        }

        // 检测到 任职资格等级 发生变更，则直接返回，下面并不检测考核形式 能力素质维度 及维度项的变更
        // 检查 任职资格等级是否已经发生变更
        if(qualiRankIsChange()){
            // An outdated rank scheme makes every rank config invalid. The other checks are
            // skipped, and the "qualiRankChanged" dialog result later triggers a full rank scheme
            // reset.
            String content = ResManager.loadKDString("检测到“任职资格等级”发生变更，将会清空您已经录入的部分信息，请重新选择“等级方案“后完成标准配置。", "QualiStandardEditPlugin_23", "tdc-caqm-formplugin", new Object[0]);
            // 设置任职资格等级变更标记
            sendParamToChangePage("QualiRankNotCheckChange", "QualiRankChangedFlag");
            formService.showDataChangeForm(content, this, "qualiRankChanged");
            return true;
        }

        // 检查 考核形式 能力素质维度 及维度项是否已经发生变更
        boolean assessFormIsChange = "insertdata_his".equals(opKey) ? assessFormIsChangeByEntry() : assessFormIsChangeByView();
        // Each content check caches its changed id set. For "insertdata_his" the saved entries are
        // compared; otherwise the open child views are. The item check runs before the group check
        // because the view-based group check reads the item-to-group map that the item check
        // stores.
        boolean itemIsChange = "insertdata_his".equals(opKey) ? itemIsChangeByEntry() : itemIsChangeByView();
        boolean groupIsChange = "insertdata_his".equals(opKey) ? groupIsChangeByEntry() : groupIsChangeByView();
        // The cached id sets are merged and then stripped out of every rank snapshot, so rebuilt
        // pages start without the outdated content.
        if(assessFormIsChange || itemIsChange || groupIsChange){
            // 根据检测 结果，上面三个方法获取到的变更ID已经存入了PageCache，下面根据 PageCache中的变更ID从缓存中将变更数据清除
            // 获取缓存中的变更数据
            IPageCache pageCache = getPageCache();
            String changedItemIdStr = pageCache.get("itemChangeIds");
            Set<Long> changedItemHisIds = new HashSet<Long>(16);
            if(HRStringUtils.isNotEmpty(changedItemIdStr)) changedItemHisIds =  (Set<Long>) SerializationUtils.deSerializeFromBase64(changedItemIdStr);

            String assessFormChangeIdsStr = pageCache.get("assessFormChangeIds");
            Set<Long> changedAssessFormHisIds = new HashSet<Long>(16);
            if(HRStringUtils.isNotEmpty(assessFormChangeIdsStr)) changedAssessFormHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assessFormChangeIdsStr);

            String groupChangeIdStr = pageCache.get("groupChangeIds");
            Set<Long> changedGroupIds = new HashSet<Long>(16);
            if(HRStringUtils.isNotEmpty(groupChangeIdStr)) {
                changedGroupIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(groupChangeIdStr);
                // A changed root group also counts as an item change, because every item under
                // that group is dropped with it.
                itemIsChange = true;  // 维度变更时，维度下的维度项也视为变更
            }

            String itemGroupChangeIdStr = pageCache.get("itemGroupChangeIds");
            if(HRStringUtils.isNotEmpty(itemGroupChangeIdStr)) {
                Set<Long> itemGroupChangeIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(itemGroupChangeIdStr);
                // Items that moved to another root group are treated as changed items. If no root
                // group itself changed, the cards are also flagged for a refresh after cleanup.
                changedItemHisIds.addAll(itemGroupChangeIds);
                itemIsChange = true;  // 变更的维度项并入能力素质项的变更
                // 没有维度变更时，标记需要刷新一级能力素质维度
                if(HRCollUtil.isEmpty(changedGroupIds)){
                    getView().getPageCache().put("needreflevelonegroupflex","true");
                }
            }

            Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject)getModel().getValue("lowestrankcombo"));
            Long highRankId = HRDyObjectPropUtil.getId((DynamicObject)getModel().getValue("highstrankcombo"));
            DynamicObject rankScheme = (DynamicObject) getModel().getValue("rankscheme");
            Set<Long> rankScope = getRankScopeInScheme(lowRankId, highRankId, rankScheme);
            for (Long quaRankEntryId : rankScope) {
                // The snapshot is rebuilt by the service from the data entity. A changed assess
                // form is cleared, changed groups are removed, and changed items are filtered out
                // of the groups that remain.
                QuaStdRankEntryConfig config = qualificationApplicationService.buildQuaStdRankEntryConfig(quaRankEntryId, getModel().getDataEntity(true));
                // 修改 rankConfigCache 缓存，将变更的项目清空
                if(changedAssessFormHisIds.contains(config.getAssessForm())) config.setAssessForm(null); //如果变更ID中包含缓存中的 考核形式ID，则将缓存中的 考核形式ID 清空
                List<CapGroupInfo> capGroupInfos = config.getCapGroupInfos();
                if(HRCollUtil.isNotEmpty(capGroupInfos)){
                    // 清空变更的 能力素质
                    Iterator<CapGroupInfo> capGroupInfoIterator = capGroupInfos.iterator();
                    while (capGroupInfoIterator.hasNext()){
                        CapGroupInfo next = capGroupInfoIterator.next();
                        if(changedGroupIds.contains(next.getCapacityGroupId())) capGroupInfoIterator.remove();
                    }
                }
                // 将能力素质中的变更的 能力素质项全部清空
                for (CapGroupInfo capGroupInfo : capGroupInfos) {
                    Set<Long> finalChangedItemHisIds = changedItemHisIds;
                    List<CapItemInfo> newCapItemInfos = capGroupInfo.getCapItemInfos().stream().filter(capItemInfo -> !finalChangedItemHisIds.contains(capItemInfo.getCapItemId())).collect(Collectors.toList());
                    capGroupInfo.setCapItemInfos(newCapItemInfos);
                }
                pageCache.put("rankConfigCache-" + quaRankEntryId, SerializationUtils.serializeToBase64(config));
            }
        }

        // 提示
        String tipsStr = "";
        // Bit values: assess form 4, group 2, item 1. A changed form and changed items give 5,
        // which is padded to "101" and sent as action id "changePropertiesPrefix:101".
        Integer value = 0;   // 标记出变更的值，包括 是否变更过 考核形式，能力素质维度，能力素质维度项
        if(assessFormIsChange) {
            String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
            tipsStr = CommUtils.appendStr(tipsStr, splitSymbol, ResManager.loadKDString("考核形式", "QualiStandardEditPlugin_28", "tdc-caqm-formplugin", new Object[0]));
            value += 4;
        }
        if(groupIsChange){
            String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
            tipsStr = CommUtils.appendStr(tipsStr, splitSymbol, ResManager.loadKDString("能力素质维度", "QualiStandardEditPlugin_29", "tdc-caqm-formplugin", new Object[0]));
            value += 2;
        }
        if(itemIsChange){
            String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
            tipsStr = CommUtils.appendStr(tipsStr, splitSymbol, ResManager.loadKDString("能力素质项", "QualiStandardEditPlugin_30", "tdc-caqm-formplugin", new Object[0]));
            value += 1;
        }

        // value is positive exactly when some label was added, so this branch runs whenever any of
        // the three checks found a change.
        if(HRStringUtils.isNotEmpty(tipsStr) && value > 0){
            String content = ResManager.loadKDString("检测到“{0}”发生变更，变更内容将被清除，请在内容清除后重新配置。", "QualiStandardEditPlugin_31", "tdc-caqm-formplugin", new Object[]{tipsStr});
            // 将变更标记转为三位二进制串
            String binaryStr = Integer.toBinaryString(value);
            binaryStr = StringUtils.leftPad(binaryStr, 3,"0");
            formService.showDataChangeForm(content, this, CommUtils.appendStr("changePropertiesPrefix:", binaryStr));
            return true;
        }else{
            return false;
        }
    }

    /**
     * 检查考核形式是否已经发生变更
     *
     * @return boolean
     */
    private boolean assessFormIsChangeByEntry() {
        // Collects the assess form version ids of the requirement rows and caches the outdated
        // ones. It returns false when there are no rows or nothing changed.
        DynamicObjectCollection requireRows = getModel().getDataEntity(true).getDynamicObjectCollection("qualirequireentity");
        if(CollectionUtils.isEmpty(requireRows)) return false;
        // 遍历qualirequireentity分录
        List<Long> sourceVIds = requireRows.stream().map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("assessform"))).collect(Collectors.toList());
        Set<Long> assessFormChangeIds = getChangedIds(sourceVIds, "caqm_assessform");
        if(assessFormChangeIds.isEmpty()) return false;
        getView().getPageCache().put("assessFormChangeIds", SerializationUtils.serializeToBase64(assessFormChangeIds));
        return true;
    }

    /**
     * 查看模式下检测考核形式是否已经发生变更
     * @return boolean
     */
    private boolean assessFormIsChangeByView() {
        // Same check, but the assess forms are read from the open rank pages. Ranks whose page no
        // longer exists are skipped.
        IPageCache pageCache = getPageCache();
        Set<Long> quaRankEntryIds = getSelectedQuaRankIds();
        List<Long> assessFormVidList = new ArrayList<>(16);
        for (Long quaRankEntryId : quaRankEntryIds) {
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            if (!getView().existView(pageId)) continue;
            IFormView tabPageView = getView().getView(pageId);
            if(tabPageView == null) continue;
            IDataModel tabPageModel = tabPageView.getModel();
            DynamicObject configDataEntity = tabPageModel.getDataEntity();
            DynamicObject assessForm = configDataEntity.getDynamicObject("assessform");
            if (assessForm != null) {
                assessFormVidList.add(HRDyObjectPropUtil.getId(assessForm));
            }
        }
        Set<Long> assessFormChangeIds = getChangedIds(assessFormVidList, "caqm_assessform");
        if(assessFormChangeIds.isEmpty()) return false;
        pageCache.put("assessFormChangeIds", SerializationUtils.serializeToBase64(assessFormChangeIds));
        return true;
    }

    /**
     * 清空任职资格等级
     */
    private void rankSchemeCleaning() {
        // 重置任职资格等级
        getView().getPageCache().put("rankscheme", "false");
        // The "false" guard makes rankSchemeChange only clear itself, so the null is written
        // without a confirmation; then all rank configuration is cleared.
        getModel().setValue("rankscheme", null);
        clearRankLevelConfig();
    }

    /**
     * 将 历史数据ID转换成版本号
     * 根据缓存数据和数据库数据的版本号对比，判断表单是否已经被变更
     * @param sourceVIds 进行判断的历史数据ID
     * @param entityName 变更单据名称
     * @return Set<Long> 发生变更的历史数据ID
     */
    private Set<Long> getChangedIds(List<Long> sourceVIds, String entityName) {
        // 通过被操作的历史数据ID，加载出历史数据，根据历史数据获得 其对应的版本ID-boid
        Map<Object, DynamicObject> verMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,boid", new QFilter[]{new QFilter("id", "in", sourceVIds)});
        // Each version id maps to its boid, and each boid record's sourcevid is the latest
        // version. A version id differing from it is outdated: vid 100 with boid 7 whose sourcevid
        // is 105 is returned, while vid 105 is not. Ids with no version record are skipped.
        List<Long> boIds = verMap.values().stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
        Map<Object, DynamicObject> boMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,sourcevid", new QFilter[]{new QFilter("id", "in", boIds)});
        Set<Long> changeIds = new HashSet<>(sourceVIds.size());
        for (Long vid : sourceVIds) {
            DynamicObject itemVo = verMap.get(vid);
            if (itemVo == null) {
                continue;
            }
            long boId = itemVo.getLong("boid");
            DynamicObject itemBo = boMap.get(boId);
            long latestVid = itemBo.getLong("sourcevid");
            if (!vid.equals(latestVid)) {
                changeIds.add(vid);
            }
        }
        return changeIds;
    }

    // ---- members formerly in QualiStandardEditPlugin.7.java ----

    /**
     * 清理已变化的考核表
     */
    private void assessFormCleaning() {
        // Removes the requirement rows whose assess form is outdated and clears the assess form in
        // every open rank page. The cache key is emptied first, so a second call does nothing.
        IPageCache pageCache = getPageCache();
        String assessFormChangeIdsStr = pageCache.get("assessFormChangeIds");
        Set<Long> changedAssessFormHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(assessFormChangeIdsStr);
        if (CollectionUtils.isEmpty(changedAssessFormHisIds)) {
            return;
        }
        pageCache.put("assessFormChangeIds", null);

        List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
        DynamicObjectCollection requireEntry = this.getModel().getEntryEntity("qualirequireentity");
        for (int i = 0; i < requireEntry.size(); i++) {
            DynamicObject row = requireEntry.get(i);
            long assessFormVid = HRDyObjectPropUtil.getId(row.getDynamicObject("assessform"));
            if (changedAssessFormHisIds.contains(assessFormVid)) {
                shouldRemoveRowIndexList.add(i);
            }
        }
        if(!shouldRemoveRowIndexList.isEmpty()) {
            this.getModel().deleteEntryRows("qualirequireentity", shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
        }
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            return;
        }

        for (Long quaRankEntryId : selectedQuaRankIds) {
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            if (!getView().existView(pageId)) {
                continue;
            }
            IFormView tabPageView = getView().getView(pageId);
            if (tabPageView == null) {
                continue;
            }
            IDataModel tabPageModel = tabPageView.getModel();
            DynamicObject assessForm = (DynamicObject) tabPageModel.getValue("assessform");
            if (assessForm == null) {
                continue;
            }
            long assessFormVid = HRDyObjectPropUtil.getId(assessForm);
            if (changedAssessFormHisIds.contains(assessFormVid)) {
                tabPageModel.setValue("assessform", null);
                // Actions are sent for each changed child view so the cleared field shows on the
                // client.
                getView().sendFormAction(tabPageView);
            }
        }
    }

    /**
     * 清理已变化的分组
     */
    private void groupCleaning() {
        // Removes outdated root groups from choosedgroup, deletes their rank rows, unchecks their
        // cards and rebuilds the rank data. The cache key is cleared so the cleanup runs once.
        IPageCache pageCache = getPageCache();
        String changedGroupIdStr = pageCache.get("groupChangeIds");
        if (StringUtils.isEmpty(changedGroupIdStr)) {
            return;
        }
        Set<Long> changedGroupIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(changedGroupIdStr);
        if (CollectionUtils.isEmpty(changedGroupIds)) {
            return;
        }
        pageCache.put("groupChangeIds", null);

        DynamicObjectCollection chooseGroups = this.getModel().getDataEntity().getDynamicObjectCollection("choosedgroup");
        List<Long> noChangeGroupIds = chooseGroups.stream()
            .map(d -> HRDyObjectPropUtil.getId(d.getDynamicObject("fbasedataid")))
            .filter(groupId -> !changedGroupIds.contains(groupId))
            .collect(Collectors.toList());
        this.getModel().setValue("choosedgroup", noChangeGroupIds.toArray());
        List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
        DynamicObjectCollection capRankEntry = this.getModel().getDataEntity().getDynamicObjectCollection("qualicaprankentry");
        for (int i = 0; i < capRankEntry.size(); i++) {
            DynamicObject row = capRankEntry.get(i);
            // Rows are matched on the root group id stored with each rank row, and the matching
            // indexes are deleted in one call.
            Long groupId = row.getLong("rootgroup.id");
            if (changedGroupIds.contains(groupId)) {
                shouldRemoveRowIndexList.add(i);
            }
        }
        if(!shouldRemoveRowIndexList.isEmpty()) {
            this.getModel().deleteEntryRows("qualicaprankentry", shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
        }
        DynamicObjectCollection rootGroupCardEntry = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("levelonegroupentryentity");
        for (int i = 0; i < rootGroupCardEntry.size(); i++) {
            Long groupId = HRDyObjectPropUtil.getId(rootGroupCardEntry.get(i).getDynamicObject("levelonegroup"));
            if (changedGroupIds.contains(groupId)) {
                this.getModel().setValue("levelonegroupischeck", false, i);
            }
        }
        // The rebuild uses the unchecked cards, so pages for the removed groups get no content.
        initRankAndGroupData();
    }

    /**
     * 清理已变化的岗位
     */
    private void itemCleaning() {
        // Removes outdated items from the saved rank rows and from every open capacity-group page.
        // The cache key is cleared so the cleanup runs once.
        IPageCache pageCache = getPageCache();
        String changedItemIdStr = pageCache.get("itemChangeIds");
        if (HRStringUtils.isEmpty(changedItemIdStr)) {
            return;
        }
        Set<Long> changedItemHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(changedItemIdStr);
        if (CollectionUtils.isEmpty(changedItemHisIds)) {
            return;
        }
        pageCache.put("itemChangeIds", null);
        //缓存的edit页面的岗位数据
        String capItemsStr = pageCache.get("capItemsInCapStorage");
        // The cached storage item set is updated: outdated version ids are removed and the latest
        // sourcevids of the same boids are added. The group paths are then recomputed for the new
        // set.
        if(HRStringUtils.isNotEmpty(capItemsStr)) {
            Set<Long> capItems = (Set<Long>)SerializationUtils.deSerializeFromBase64(capItemsStr);
            //删除无用的岗位
            capItems.removeAll(changedItemHisIds);
            //从hbss_capacityitem中获取岗位的sourcevid
            Map<Object, DynamicObject> verMap = BusinessDataServiceHelper.loadFromCache("hbss_capacityitem",
                "id,boid", new QFilter[] { new QFilter("id", "in", changedItemHisIds) });
            List<Long> boIds = verMap.values().stream().map(item->item.getLong("boid")).collect(Collectors.toList());
            Map<Object, DynamicObject> boMap = BusinessDataServiceHelper.loadFromCache("hbss_capacityitem",
                "id,sourcevid", new QFilter[] { new QFilter("id", "in", boIds) });
            //岗位sourcevid
            Set<Long> itemNewVIds = boMap.values().stream().map(capItem -> capItem.getLong("sourcevid")).collect(Collectors.toSet());
            capItems.addAll(itemNewVIds);
            pageCache.put("capItemsInCapStorage", SerializationUtils.serializeToBase64(capItems));
            //缓存这些岗位的层级关系
            cacheItemGroupInheritPathInfo(capItems);
        }

        // Rank rows are matched on their stored itemid.
        List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
        DynamicObjectCollection capRankEntry = this.getModel().getEntryEntity("qualicaprankentry");
        for (int i = 0; i < capRankEntry.size(); i++) {
            DynamicObject row = capRankEntry.get(i);
            long itemId = row.getLong("itemid");
            if (changedItemHisIds.contains(itemId)) {
                shouldRemoveRowIndexList.add(i);
            }
        }
        if(!shouldRemoveRowIndexList.isEmpty()) {
            this.getModel().deleteEntryRows("qualicaprankentry", shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
        }
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            return;
        }
        List<Long> allRootGroups = getRootGroups(true);
        for (Long quaRankEntryId : selectedQuaRankIds) {
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            if (!getView().existView(pageId)) {
                continue;
            }
            for (Long rootGroupId : allRootGroups) {
                String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
                IFormView rankGroupFlexView = getView().getView(pageCache.get(pageIdCacheKey));
                if (rankGroupFlexView == null) {
                    continue;
                }
                DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
                DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
                // The index list is reused for each sub-page, so it is cleared before collecting
                // that page's rows.
                shouldRemoveRowIndexList.clear();
                for (int i = 0; i < capItemRankItems.size(); i++) {
                    DynamicObject capItemRankItem = capItemRankItems.get(i);
                    long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                    if (changedItemHisIds.contains(itemId)) {
                        shouldRemoveRowIndexList.add(i);
                    }
                }
                if (!shouldRemoveRowIndexList.isEmpty()) {
                    rankGroupFlexView.getModel().deleteEntryRows("entryentity", shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
                    // After rows are deleted, the sub-page's empty hint is refreshed and its
                    // actions are sent so the client shows the removal.
                    quaStandardFormService.setEmptyTipsFlexVisible(rankGroupFlexView);
                    getView().sendFormAction(rankGroupFlexView);
                }
            }
        }
        //刷新层级选择flex
        String refreshFlag = getView().getPageCache().get("needreflevelonegroupflex");
        // Set by dataChangeCheck when items moved between root groups without any group changing.
        // The cards are rebuilt once and the flag is cleared.
        if(HRStringUtils.isNotEmpty(refreshFlag)&& "true".equals(refreshFlag)) {
            initRankAndGroupData();
            getView().getPageCache().put("needreflevelonegroupflex",null);
        }
    }

    /**
     * 判断职等方案有无改变
     */
    private boolean qualiRankIsChange(){
        //编辑页面的数据
        DynamicObject hisRankScheme = this.getModel().getDataEntity().getDynamicObject("rankscheme");
        // The record stores a version id of its rank scheme. It is compared with the latest
        // sourcevid of the same boid, and any difference counts as a change.
        Long hisFid = hisRankScheme.getLong("id");
        Long boid = hisRankScheme.getLong("boid");
        //数据库中的数据
        DynamicObject curRankScheme = rankSchemeApplicationService.queryById("id,sourcevid,boid",boid);
        Long curVid = curRankScheme.getLong("sourcevid");
        if(hisFid.equals(curVid)){
            return false;
        }
        return true;
    }

    /**
     * 判断岗位有无改变
     */
    private boolean itemIsChange(){
        // Same comparison as itemIsChangeByEntry: outdated item version ids of the rank rows are
        // cached under "itemChangeIds".
        DynamicObjectCollection rankEntryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("qualicaprankentry");
        if (CollectionUtils.isEmpty(rankEntryRows)) {
            return false;
        }
        //编辑页面的sourcevid
        List<Long> sourceVIds = rankEntryRows.stream()
                .map(row -> row.getLong("itemid"))
                .collect(Collectors.toList());
        //数据库中的岗位版本sourcevid
        Set<Long> itemChangeIds = getChangedIds(sourceVIds,"hbss_capacityitem");
        if (itemChangeIds.isEmpty()) {
            return false;
        }
        //更新岗位数据缓存
        getView().getPageCache().put("itemChangeIds",SerializationUtils.serializeToBase64(itemChangeIds));
        return true;
    }

    /**
     * 判断岗位有无改变
     */
    private boolean itemIsChangeByEntry(){
        // Compares each rank row's item version with the latest one and caches the outdated ids
        // under "itemChangeIds". It returns false when there are no rows or nothing changed.
        DynamicObjectCollection rankEntryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("qualicaprankentry");
        if (CollectionUtils.isEmpty(rankEntryRows)) {
            return false;
        }
        //编辑页面的sourcevid
        List<Long> sourceVIds = rankEntryRows.stream()
                .map(row -> row.getLong("itemid"))
                .collect(Collectors.toList());
        //数据库中的岗位版本sourcevid
        Set<Long> itemChangeIds = getChangedIds(sourceVIds,"hbss_capacityitem");
        if (itemChangeIds.isEmpty()) {
            return false;
        }
        //更新岗位数据缓存
        getView().getPageCache().put("itemChangeIds",SerializationUtils.serializeToBase64(itemChangeIds));
        return true;
    }

    /**
     * 判断岗位组有无改变
     */
    private boolean groupIsChangeByEntry(){
        // A saved root group is changed when it is no longer a current root. Items whose current
        // group now sits under a different root are also changed. Either finding caches the ids
        // and returns true.
        Map<Long, Set<Long>> currentRootAndOtherGroupIdMap = currentRootGroupIdAndOtherGroupIdsRelation();
        if (HRMapUtils.isEmpty(currentRootAndOtherGroupIdMap)) {
            return false;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
        if (HRCollUtil.isEmpty(capRankEntry)) {
            return false;
        }
        //找出发生变化的group
        Set<Long> groupChangeSet = new HashSet<>(capRankEntry.size());
        List<Long> odlGroupIdList = capRankEntry.stream().map(d -> d.getLong("rootgroup.id")).collect(Collectors.toList());
        for (Long oldGroupId : odlGroupIdList) {
            // The map is keyed by current root ids only, so a group that gained a parent or was
            // removed is missing from it.
            if (currentRootAndOtherGroupIdMap.get(oldGroupId) == null) {
                groupChangeSet.add(oldGroupId);
            }
        }
        //岗位和职位归属的一级分组对应关系
        Map<Long, Long> oldItemIdGroupIdMap = capRankEntry.stream()
            .filter(obj -> !groupChangeSet.contains(HRDyObjectPropUtil.getId(obj.getDynamicObject("rootgroup"))))
            .collect(Collectors.toMap(k -> k.getLong("itemid"),
                v -> HRDyObjectPropUtil.getId(v.getDynamicObject("rootgroup")),
                (k1, k2) -> k1));

        //计算发生变化的岗位
        Set<Long> itemChangeSet = itemGroupLevelChange(currentRootAndOtherGroupIdMap, oldItemIdGroupIdMap);

        // Nothing is cached when neither kind of change exists.
        if(groupChangeSet.isEmpty() && itemChangeSet.isEmpty()){
            return false;
        }
        cacheChangeGroupIds(groupChangeSet,itemChangeSet);
        return true;
    }

    /**
     * 保存岗位和分组变化后的岗位id
     */
    private void cacheChangeGroupIds(Set<Long> groupChangeSet, Set<Long> itemChangeSet) {
        // Changed groups go to "groupChangeIds". Moved items go to "itemGroupChangeIds" and are
        // also merged into "itemChangeIds", so itemCleaning removes them as well.
        IPageCache pageCache = getView().getPageCache();
        if(!groupChangeSet.isEmpty()){
            pageCache.put("groupChangeIds", SerializationUtils.serializeToBase64(groupChangeSet));
        }
        if(!itemChangeSet.isEmpty()){
            getView().getPageCache().put("itemGroupChangeIds",SerializationUtils.serializeToBase64(itemChangeSet));
            String itemIdsStr = pageCache.get("itemChangeIds");
            if(HRStringUtils.isEmpty(itemIdsStr)) {
                getView().getPageCache().put("itemChangeIds", SerializationUtils.serializeToBase64(itemChangeSet));
            } else {
                Set<Long> changedItemHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(itemIdsStr);
                changedItemHisIds.addAll(itemChangeSet);
                getView().getPageCache().put("itemChangeIds", SerializationUtils.serializeToBase64(changedItemHisIds));
            }
        }
    }

    /**
     * 判断岗位组有无改变
     */
    private boolean groupIsChangeByView(){
        // 最新的分组体系
        Map<Long, Set<Long>> currentRootAndOtherGroupIdMap = currentRootGroupIdAndOtherGroupIdsRelation();
        // Same check for open views. It takes the saved roots from the checked cards and the
        // item-to-root map written by itemIsChangeByView.
        if (HRMapUtils.isEmpty(currentRootAndOtherGroupIdMap)) {
            return false;
        }
        // 找出发生变化的group
        List<Long> odlGroupIdList = getRootGroups(true);
        if (HRCollUtil.isEmpty(odlGroupIdList)) {
            return false;
        }
        Set<Long> groupChangeSet = new HashSet<>(odlGroupIdList.size());
        for (Long oldGroupId : odlGroupIdList) {
            if (currentRootAndOtherGroupIdMap.get(oldGroupId) == null) {
                groupChangeSet.add(oldGroupId);
            }
        }
        //获取分组视图下已有的岗位所在的分组关系 key岗位，value一级分组
        IPageCache pageCache = getPageCache();
        // Without the map from itemIsChangeByView, moved items cannot be detected, and the method
        // returns false even if groups changed.
        String allItemIdsStr = pageCache.get("allItemGroupIds");
        if(HRStringUtils.isEmpty(allItemIdsStr)) {
            return false;
        }
        Map<Long, Long> itemAndGroupViewMap = (Map<Long, Long>)SerializationUtils.deSerializeFromBase64(allItemIdsStr);
        if(HRMapUtils.isEmpty(itemAndGroupViewMap)) {
            return false;
        }
        //剔除已经在groupChangeSet的分组
        Map<Long,Long> subItemAndGroupViewMap = new HashMap<>(itemAndGroupViewMap.size());
        // Items under a group already counted as changed are left out, since removing the group
        // removes them anyway.
        for(Map.Entry<Long,Long> entry : itemAndGroupViewMap.entrySet()) {
            if(groupChangeSet.contains(entry.getValue())) {
                continue;
            }
            subItemAndGroupViewMap.put(entry.getKey(), entry.getValue());
        }

        Set<Long> itemChangeSet = itemGroupLevelChange(currentRootAndOtherGroupIdMap, subItemAndGroupViewMap);
        if(groupChangeSet.isEmpty() && itemChangeSet.isEmpty()){
            return false;
        }
        cacheChangeGroupIds(groupChangeSet,itemChangeSet);
        return true;
    }

    /**
     * 计算岗位组变化对岗位的影响
     * @param currentRootAndOtherGroupIdMap 最新的分组体系
     * @param oldItemIdGroupIdMap 岗位和职位归属的一级分组对应关系
     * @return 一级分组发生变化的岗位
     */
    private Set<Long> itemGroupLevelChange(Map<Long, Set<Long>> currentRootAndOtherGroupIdMap,
                                           Map<Long, Long> oldItemIdGroupIdMap) {
        //计算发生变化的岗位
        Set<Long> itemChangeSet = new HashSet<>(16);
        // For each item, the root group it was saved under is compared with the root whose group
        // set now contains its current group. Item 11 saved under root 7 whose group 20 now
        // belongs to root 9 is returned. Items with no group, or a group in no root's set, are
        // ignored.
        if (HRMapUtils.isEmpty(oldItemIdGroupIdMap)) {
            return itemChangeSet;
        }
        // 查询岗位
        HbssApplicationService hbssApplicationService = new HbssApplicationService();
        DynamicObject[] itemObjs = hbssApplicationService.queryItemMsg("id,group", oldItemIdGroupIdMap.keySet());
        if (HRArrayUtils.isNotEmpty(itemObjs)) {
            Map<Long, Long> itemGourpMap = Arrays.stream(itemObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("group.id"), (k1, k2) -> k1));

            for (Map.Entry<Long, Long> oldItemEntry : oldItemIdGroupIdMap.entrySet()) {
                //旧的分组
                Long oldRootGroupId = oldItemEntry.getValue();
                //岗位现在所在的分组
                Long groupId = itemGourpMap.get(oldItemEntry.getKey());
                // An item without a current group cannot be placed under any root, so it is not
                // counted as moved.
                if (groupId == null || groupId == 0) {
                    continue;
                }
                Long newRootGroupId = null;
                for (Map.Entry<Long, Set<Long>> entry : currentRootAndOtherGroupIdMap.entrySet()) {
                    if (entry.getValue().contains(groupId)) {
                        newRootGroupId = entry.getKey();
                        break;
                    }
                }
                if (newRootGroupId != null && !newRootGroupId.equals(oldRootGroupId)) {
                    itemChangeSet.add(oldItemEntry.getKey());
                }
            }
        }
        return itemChangeSet;
    }

    // ---- members formerly in QualiStandardEditPlugin.8.java ----



    private Map<Long,Set<Long>> currentRootGroupIdAndOtherGroupIdsRelation(){
        // Maps each current root group id to a set holding the root and all its descendants. The
        // map stays empty if no groups exist or if no group has a parent.
        Map<Long,Set<Long>> rootIdAndOtherGroupIdMap = new HashMap<>(16);
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        if (HRMapUtils.isEmpty(allCapacityGroupMap)){
            return rootIdAndOtherGroupIdMap;
        }
        // Roots are the groups whose parentdim id is 0; every other group is listed under its
        // parent's id.
        List<Long> rootIds = allCapacityGroupMap.values().stream().filter(d -> 0L == d.getLong("parentdim.id"))
                .map(d -> d.getLong("id")).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(rootIds)){
            return rootIdAndOtherGroupIdMap;
        }
        Map<Long, List<DynamicObject>> groupListObjs = allCapacityGroupMap.values().stream().filter(d -> 0L != d.getLong("parentdim.id"))
                .collect(Collectors.groupingBy(k -> k.getLong("parentdim.id")));
        if (HRMapUtils.isEmpty(groupListObjs)){
            return rootIdAndOtherGroupIdMap;
        }
        for (Long rootId : rootIds) {
            Set<Long> otherIds = new HashSet<>(8);
            otherIds.add(rootId);
            //递归调用查出所有下级
            currentRootGroupIdAndOtherGroupIdsRelation(groupListObjs,rootId,otherIds);
            // The set holds the root itself plus every descendant, so a group id lookup finds its
            // root directly.
            rootIdAndOtherGroupIdMap.put(rootId,otherIds);
        }
        return rootIdAndOtherGroupIdMap;
    }

    private void currentRootGroupIdAndOtherGroupIdsRelation(Map<Long, List<DynamicObject>> groupListObjs, Long parentId, Set<Long> otherGroupIdSet){
        // Adds the children of parentId and recurses into each one. It stops at parent id 0 or at
        // a group with no children.
        if (parentId != 0L && groupListObjs.get(parentId) != null){
            List<Long> otherIdList = groupListObjs.get(parentId).stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            otherGroupIdSet.addAll(otherIdList);
            for (Long id : otherIdList) {
                currentRootGroupIdAndOtherGroupIdsRelation(groupListObjs,id,otherGroupIdSet);
            }
        }else{
            return;
        }
    }

    /**
     * Collects the item version ids from every open capacity-group page of the ranks in range. It
     * also stores an item-to-root map under "allItemGroupIds" for groupIsChangeByView; an item
     * appearing under two roots keeps the last one seen.
     */
    private boolean itemIsChangeByView(){
        IPageCache pageCache = getPageCache();
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            return false;
        }
        List<Long> allRootGroups = getRootGroups(true);
        List<Long> allItemVids = new ArrayList<>(16);
        Map<Long,Long> itemAndGroupViewMap = new HashMap<>(16);
        for (Long quaRankEntryId : selectedQuaRankIds) {
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            if (!getView().existView(pageId)) {
                continue;
            }
            for (Long rootGroupId : allRootGroups) {
                String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
                IFormView rankGroupFlexView = getView().getView(pageCache.get(pageIdCacheKey));
                if (null == rankGroupFlexView){
                    continue;
                }
                DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
                DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
                for (int i = 0; i <   capItemRankItems.size(); i++) {
                    DynamicObject capItemRankItem = capItemRankItems.get(i);
                    long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                    allItemVids.add(itemId);
                    itemAndGroupViewMap.put(itemId,rootGroupId);
                }
            }
        }
        // The map is cached even when it is empty, replacing any earlier one.
        pageCache.put("allItemGroupIds", SerializationUtils.serializeToBase64(itemAndGroupViewMap));
        if(allItemVids.isEmpty()){
            return false;
        }
        Set<Long> changedIds = getChangedIds(allItemVids,"hbss_capacityitem");
        if(changedIds.isEmpty()){
            return false;
        }
        pageCache.put("itemChangeIds", SerializationUtils.serializeToBase64(changedIds));
        return true;
    }

    /**
     * After a successful save the form is refreshed, the snapshots are dropped and the rank data
     * is rebuilt from the saved entries. A successful confirm-change also clears the change
     * parameter and switches the page to EDIT before refreshing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            //保存后，刷新表单数据
            getView().getPageCache().put("afterDoOperation.refresh", "true");
            // The "afterDoOperation.refresh" flag is set just before the refresh operation is
            // invoked, so the flag is already in the cache when the refresh runs.
            getView().invokeOperation("refresh");
            // 初始化特殊菜单
            getView().updateView("buttonflexpanelap");
            String formId = getView().getFormShowParameter().getFormId();
            Map<String, Object> status = HRBaseDataConfigUtil.getStatus(formId);
            // 启用状态为10且不需审核时，手动将单据状态设置为A
            if ("10".equals(status.get("enablestatus").toString()) && !(boolean) status.get("auditcheck")){
                // With enable status "10" and no audit check, status is set to "A" directly and
                // marked as not changed, so it does not count as a new edit.
                getModel().setValue("status", "A");
                formService.setPropertyNotDataChanged(getModel(), new String[]{"status"});
            }
            removeConfigCache();
            initRankAndGroupData();
        }

        // 变更回写
        if (isConfireChangeBtn(operateKey) && args.getOperationResult().isSuccess()) {
            // Clearing "dataChangedKey" in the stored parameters stops prepareGradeTabDada from
            // applying the same change again after the refresh.
            IPageCache pageCache = getView().getPageCache();
            pageCache.put("justRunOneTime",null);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("dataChangedKey", null);
            getView().getPageCache().put("customParamMap", SerializationUtils.toJsonString(customParams));
            getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            getView().invokeOperation("refresh");
            //初始化特殊菜单
            getView().updateView("buttonflexpanelap");
            removeConfigCache();
            initRankAndGroupData();
        }
    }

    /**
     * True only for "confirmchange", "auditconfirmchange" and "confirmchangenoaudit".
     */
    private boolean isConfireChangeBtn(String opKey){
        if(!("confirmchange".equals(opKey)
                ||"auditconfirmchange".equals(opKey)
                ||"confirmchangenoaudit".equals(opKey))){
            return false;
        }
        return  true;
    }



    /**
     * Job schemes are limited to the base data visible to the design org. Each rank list is
     * limited to the current scheme (baseid) and to rankindex up to the highest or from the lowest
     * rank, sorted ascending. With a highest rank of index 5, the lowest list shows indexes up to
     * 5.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("jobscm".equals(name)) {
            DynamicObject designorg = (DynamicObject)getModel().getValue("designorg");
            if (designorg != null) {
                QFilter jobscmhrFilter = BaseDataServiceHelper.getBaseDataFilter("hbjm_jobscmhr", designorg.getLong("id"));
                beforeF7SelectEvent.addCustomQFilter(jobscmhrFilter);
            }
        }
        if("lowestrankcombo".equals(name)){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter("baseid", "=", getRankSchemeId()));
            DynamicObject highstRankCombo = (DynamicObject)getModel().getValue("highstrankcombo");
            if (highstRankCombo != null){
                qFilters.add(new QFilter("rankindex", "<=", highstRankCombo.getInt("rankindex")));
            }
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
        }
        if("highstrankcombo".equals(name)){
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter("baseid", "=", getRankSchemeId()));
            DynamicObject lowestRankCombo = (DynamicObject)getModel().getValue("lowestrankcombo");
            if (lowestRankCombo != null){
                qFilters.add(new QFilter("rankindex", ">=", lowestRankCombo.getInt("rankindex")));
            }
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
        }
    }

    /**
     * Returns 0 when no scheme is chosen, so the rank lists filter on baseid 0.
     */
    private long getRankSchemeId(){
        DynamicObject rankScheme = (DynamicObject)getModel().getValue("rankscheme");
        long id = 0;
        if (rankScheme != null) {
            id = rankScheme.getLong("id");
        }
        return id;
    }

    /**
     * "qualiRankChanged" resets the rank scheme. A "changePropertiesPrefix:" action decodes its
     * flag string: the first character runs the assess form cleanup, the second the group cleanup
     * and the third the item cleanup.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if("qualiRankChanged".equals(actionId)){
            //【1】最低等级数据切换逻辑
            rankSchemeCleaning();
        }

        if(StringUtils.isNotEmpty(actionId)
                && actionId.startsWith("changePropertiesPrefix:")) {
            // For "101" the assess form and item cleanups run and the group cleanup is skipped.
            String binaryStr = actionId.replace("changePropertiesPrefix:", "");
            if('1' == binaryStr.charAt(0)){
                //【2】申请表单变更
                assessFormCleaning();
            }
            if('1' == binaryStr.charAt(1)){
                //【3】能力分组变更
                groupCleaning();
            }
            if('1' == binaryStr.charAt(2)){
                //【4】能力项目变更
                itemCleaning();
            }
        }
    }


    /**
     * Marks the entries that the plugin fills itself as not changed, so they do not count as
     * unsaved user edits on close.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清除实体的数据变化标识
        formService.setPropertyNotDataChanged(getModel(), new String[]{"levelonegroupentryentity",
                "choosedgroup", "qualirequireentity", "qualicaprankentry", "storageentity"});
    }


    /**
     * 初始化等级Tab页信息
     *
     * @param allLevelOneGroup 一级能力分组信息
     */
    private void initQuaStdRankConfigTabPage(List<CapGroupInfo> allLevelOneGroup) {
        // Builds the grade tab: one tab page per rank in range, in scheme order. Each page embeds
        // a "caqm_quastdrankconfig" child form fed with a serialized config. With no scheme or no
        // rank in range, the tab is hidden and an empty hint is shown.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        if (rankScheme == null) {
            // 等级方案没有，隐藏等级配置页签，显示空页签
            getView().setVisible(false, "quaranktab");
            getView().setVisible(true, "emptytipsflex");
            return;
        }
        DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
        DynamicObjectCollection requireEntry = dataEntity.getDynamicObjectCollection("qualirequireentity");
        Map<Long, DynamicObject> requireEntryMap = requireEntry.stream().collect(Collectors.toMap(
                row -> row.getLong("qualirankinfoid"), Function.identity(), (v1, v2) -> v1));
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup",
                "id,name,parentdim", null);
        Map<Long, DynamicObject> groupIdIdentityMap = allCapacityGroupMap.values().stream()
                .collect(Collectors.toMap(group -> group.getLong("id"),Function.identity(),(v1,v2) -> v2));
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            // 没有选中的等级，隐藏等级配置页签，显示空页签
            getView().setVisible(false, "quaranktab");
            getView().setVisible(true, "emptytipsflex");
            return;
        }
        DynamicObjectCollection quaRankEntry = rankScheme.getDynamicObjectCollection("qualirankentry");

        IPageCache pageCache = getView().getPageCache();
        Tab quaRankTab = getControl("quaranktab");
        // 构建TabAp容器
        TabAp tabAp = new TabAp();
        tabAp.getItems().clear();
        tabAp.setKey("quaranktab");
        // Style 4 is passed to the runtime tab container as given.
        tabAp.setTabStyle(4);
        String firstTabPageKey = StringUtils.EMPTY;

        // 遍历等级分录，构建Tab页签
        for (DynamicObject quaRankRow : quaRankEntry) {
            long entryId = quaRankRow.getLong("id");
            if (!selectedQuaRankIds.contains(entryId)) {
                // 如果等级未被选中，则跳过
                continue;
            }
            String rankName = quaRankRow.getString("rankname");
            pageCache.put("tabPageName-" + entryId,rankName);
            // 生成TabPageAp
            String tabPageKey = "tabpageap" + entryId;
            // Tab page keys have the form "tabpageap<rankEntryId>". onGetControl supplies controls
            // for keys with this prefix.
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setId(tabPageKey);
            tabPageAp.setKey(tabPageKey);
            tabPageAp.setName(new LocaleString(rankName));
            tabAp.getItems().add(tabPageAp);
            // 获取第一个页签的Key
            if (StringUtils.EMPTY.equals(firstTabPageKey)) {
                firstTabPageKey = tabPageKey;
            }
            FormShowParameter fsp = new FormShowParameter();
            // The page id is read from the new show parameter before the form is shown. It is
            // cached as "rankConfigPage-<id>" so that getView can find the child page later.
            String configPageId = fsp.getPageId();
            pageCache.put("rankConfigPage-" + entryId,configPageId);
            fsp.setFormId("caqm_quastdrankconfig");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(tabPageKey);
            fsp.setCaption(rankName);
            //页面不同状态的参数传递
            Object showHisVersion = getView().getFormShowParameter().getCustomParam("option");
            OperationStatus   status = getView().getFormShowParameter().getStatus();
            boolean hisVersionPage = showHisVersion == null ? false : "showhisversion".equals(showHisVersion.toString());
            // The child page is read-only when the form is in VIEW, when "pageStatus" is "view",
            // or when a history version is being shown.
            if(OperationStatus.VIEW.equals(status)
                    ||"view".equals( pageCache.get("pageStatus"))
                    || hisVersionPage){
                fsp.setStatus(OperationStatus.VIEW);
            }
            QuaStdRankEntryConfig quaStdRankEntryConfig = null;
            Map<Long, CapGroupInfo> cachedGroupMap = new HashMap<>(16);
            String configCacheStr = pageCache.get("rankConfigCache-" + entryId);
            // 如果当前等级配置缓存的有数据，取缓存的数据(一级能力分组可能会变化，等级配置以最新的一级能力分组来构建)
            if (HRStringUtils.isNotEmpty(configCacheStr)) {
                // A snapshot is reused when present, but its groups are re-matched to the current
                // root groups: groups are kept with the current check flag, and snapshot groups no
                // longer in the list are dropped.
                quaStdRankEntryConfig = (QuaStdRankEntryConfig) SerializationUtils.deSerializeFromBase64(configCacheStr);
                List<CapGroupInfo> capGroupInfos = quaStdRankEntryConfig.getCapGroupInfos();
                cachedGroupMap = capGroupInfos.stream().collect(Collectors.toMap(CapGroupInfo::getCapacityGroupId, Function.identity(), (v1, v2) -> v1));
            }
            List<CapGroupInfo> capGroupInfosInCurRank = new ArrayList<>();
            for (CapGroupInfo capGroupInfo : allLevelOneGroup) {
                Long capacityGroupId = capGroupInfo.getCapacityGroupId();
                CapGroupInfo cachedGroupInfo = cachedGroupMap.get(capacityGroupId);
                boolean isCheck = capGroupInfo.isCheck();// 最新的能力分组信息
                if (cachedGroupInfo != null) {
                    cachedGroupInfo.setCheck(isCheck);
                    capGroupInfosInCurRank.add(cachedGroupInfo);
                    continue;
                }
                CapGroupInfo newCapGroup = new CapGroupInfo();
                newCapGroup.setCapacityGroupId(capacityGroupId);
                newCapGroup.setCheck(isCheck);
                // A group without snapshot data is filled from the saved rank rows matching both
                // this rank and this root group.
                List<CapItemInfo> capItemInfos = capRankEntry.stream().filter(row -> row.getLong("gradeid") == entryId
                        && HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")) == capacityGroupId)
                        .map(row -> convertCapRankEntryRowToCapItemInfo(groupIdIdentityMap,newCapGroup,row)).collect(Collectors.toList());
                newCapGroup.setCapItemInfos(capItemInfos);
                capGroupInfosInCurRank.add(newCapGroup);
            }
            DynamicObject requireEntryRow = requireEntryMap.get(entryId);
            // With no snapshot, the config comes from the saved requirement row if one exists, or
            // else starts empty with only the rank id and groups. With a snapshot, only its groups
            // are replaced.
            if (quaStdRankEntryConfig == null && requireEntryRow != null) {
                String isLimitExDate = requireEntryRow.getString("islimitexdate");
                Integer expiryDate = (Integer) requireEntryRow.get("expirydate");
                String expiryDateUnit = requireEntryRow.getString("expirydateunit");
                long assessFormId = HRDyObjectPropUtil.getId(requireEntryRow.getDynamicObject("assessform"));
                String requireDes = requireEntryRow.getString("requiredes");
                String ruleCondition = requireEntryRow.getString("rulecondition");
                String ruleConditionTag = requireEntryRow.getString("rulecondition_tag");
                quaStdRankEntryConfig = new QuaStdRankEntryConfig(entryId, isLimitExDate, expiryDate, expiryDateUnit, assessFormId, requireDes, ruleCondition, ruleConditionTag, capGroupInfosInCurRank);
                //获取扩展字段
                String rankFieldValue = getPageCache().get("rankextendJson");
                quaStdRankEntryConfig.setConfigMap(QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue,requireEntryRow));
            } else if (quaStdRankEntryConfig == null) {
                quaStdRankEntryConfig = new QuaStdRankEntryConfig();
                quaStdRankEntryConfig.setQuaRankEntryId(entryId);
                quaStdRankEntryConfig.setCapGroupInfos(capGroupInfosInCurRank);
            } else {
                quaStdRankEntryConfig.setCapGroupInfos(capGroupInfosInCurRank);
            }
            //将创建组织放进去
            quaStdRankEntryConfig.setCreteOrgId(CaqmEntitySafeValue.getLong(this,"createorg.id"));
            fsp.getCustomParams().put("quaStdRankEntryConfig", SerializationUtils.serializeToBase64(quaStdRankEntryConfig));
            fsp.getCustomParams().put("rootPageId", getView().getPageId());
            getView().showForm(fsp);
        }
        // 添加tabpagetap到tabtap中
        quaRankTab.getItems().addAll(((Container) tabAp.buildRuntimeControl()).getItems());
        // 刷新tab页
        getView().updateControlMetadata("quaranktab", tabAp.createControl());
        // The first page built becomes the active tab.
        quaRankTab.activeTab(firstTabPageKey);
        getView().setVisible(!selectedQuaRankIds.isEmpty(), "quaranktab");
        getView().setVisible(selectedQuaRankIds.isEmpty(), "emptytipsflex");
    }

    // ---- members formerly in QualiStandardEditPlugin.9.java ----


    private CapItemInfo convertCapRankEntryRowToCapItemInfo(Map<Long, DynamicObject> groupIdIdentityMap,
                                                            CapGroupInfo newCapGroup,
                                                            DynamicObject row) {
        //是否自评行列
        boolean isSelfAssess = row.getBoolean("isselfassess");
        //是否评审行列
        boolean isExaminerAssess = row.getBoolean("isexaminerassess");
        // Each row overwrites the group-level flags and extend values on the group, so the last
        // row of the group decides them.
        newCapGroup.setSelfAssess(isSelfAssess);
        newCapGroup.setExaminerAssess(isExaminerAssess);

        String groupFieldValue = getPageCache().get("groupExtendJson");
        newCapGroup.setGroupMap(QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, row));

        long capItemId = row.getLong("itemid");
        long itemGradeId = row.getLong("itemgradeid");
        String groupInheritPathId = row.getString("groupinheritpath");
        StringBuilder nameBuilder = new StringBuilder();
        String[] groupIds = groupInheritPathId.split("-");
        // groupinheritpath holds "-"-separated group ids such as "7-20-31". Their names are joined
        // with line breaks, in the same order, to give the display path.
        for (int i = 0; i < groupIds.length; i++) {
            DynamicObject groupDynObj = groupIdIdentityMap.get(Long.valueOf(groupIds[i]));
            String groupName = HRDyObjectPropUtil.getName(groupDynObj);
            nameBuilder.append(groupName);
            if (i != groupIds.length - 1) {
                nameBuilder.append("\n");
            }
        }
        CapItemInfo capItemInfo = new CapItemInfo(capItemId, itemGradeId, groupInheritPathId, nameBuilder.toString());

        String itemFieldValue = getPageCache().get("itemExtendJson");
        capItemInfo.setItemMap(QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, row));
        return capItemInfo;
    }

    /**
     * Lists the root capacity groups for the cards. In view or modify mode they come from the
     * saved choosedgroup, and a group is checked when it has rank rows. Otherwise they are derived
     * from the storage items' groups.
     */
    private List<CapGroupInfo> getAllLevelOneGroup() {
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream().collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
        for (DynamicObject group : allCapacityGroupMap.values()) {
            idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
        }
        List<CapGroupInfo> list = new ArrayList<>();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String pageStatus = getView().getPageCache().get("pageStatus");
        // In view and modify mode the card list does not depend on the storages, so it matches
        // what was saved.
        if ("view".equals(pageStatus) || "modify".equals(pageStatus)) {
            DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
            Set<Long> chooseGroupIdSet = capRankEntry.stream().map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")))
                    .collect(Collectors.toSet());
            DynamicObjectCollection allGroup = getModel().getDataEntity(true).getDynamicObjectCollection("choosedgroup");
            for (DynamicObject row : allGroup) {
                Long rootGroupId = HRDyObjectPropUtil.getId(row.getDynamicObject("fbasedataid"));
                CapGroupInfo capGroupInfo = new CapGroupInfo();
                capGroupInfo.setCheck(chooseGroupIdSet.contains(rootGroupId));
                capGroupInfo.setCapacityGroupId(rootGroupId);
                list.add(capGroupInfo);
            }
        } else {
            List<DynamicObject> storageInfo = getStorageInfo();
            Set<Long> capItemIdSet = storageInfo.stream()
                    .flatMap(sto -> sto.getDynamicObjectCollection("entryentity").stream())
                    .map(row -> row.getLong("capitem.id"))
                    .collect(Collectors.toSet());

            // The item ids from the storages are handed to the service together with the data
            // entity before their groups are loaded.
            qualificationApplicationService.setCapItemId(getModel().getDataEntity(true), capItemIdSet);

            Map<Object, DynamicObject> capacityItemMap = BusinessDataServiceHelper.loadFromCache(capItemIdSet.toArray(), "hbss_capacityitem");
            Set<Long> groupIdSet = capacityItemMap.values().stream().map(capItem -> capItem.getLong("group.id")).collect(Collectors.toSet());

            //优先取页面缓存中已勾选的一级能力组
            Set<Long> chooseGroupIdSet = null;
            // A cached selection takes priority; the saved rank rows are used only when no
            // selection has been cached.
            String selectedRootGroupCacheStr = getPageCache().get("selectedRootGroupIds");
            if (HRStringUtils.isNotEmpty(selectedRootGroupCacheStr)) {
                chooseGroupIdSet = SerializationUtils.deSerializeFromBase64(selectedRootGroupCacheStr);
            }
            if (chooseGroupIdSet == null) {
                DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
                chooseGroupIdSet = capRankEntry.stream().map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")))
                        .collect(Collectors.toSet());
            }
            // 标记为"1"时一级能力组全部打勾
            String loadChooseAllRootGroupFlex = getPageCache().get("loadChooseAllRootGroupCardEntryFlex");
            for (Long groupId : groupIdSet) {
                if (groupId == null || groupId == 0L) {
                    continue;
                }
                CapGroupInfo rootGroup = getRootGroup(groupId, idMap, idParentMap);
                // Each item group is walked up to its root. With the select-all flag "1" every
                // root is checked; otherwise only the selected ones are. Groups 20 and 31 both
                // under root 7 give one card after de-duplication.
                boolean isCheck = "1".equals(loadChooseAllRootGroupFlex) ? true : chooseGroupIdSet.contains(rootGroup.getCapacityGroupId());
                rootGroup.setCheck(isCheck);
                list.add(rootGroup);
            }
        }
        // Cards are sorted by group id ascending and de-duplicated, keeping the first entry per
        // id, in a LinkedHashMap so the sorted order is kept.
        Map<Long, CapGroupInfo> capGroupInfoMap = list.stream().sorted(Comparator.comparing(CapGroupInfo::getCapacityGroupId)).collect(Collectors.toMap(CapGroupInfo::getCapacityGroupId, Function.identity(), (v1, v2) -> v1, LinkedHashMap::new));
        Map<String, String> groupInheritPathInfoMap = new HashMap<>(capGroupInfoMap.size());
        for (CapGroupInfo capGroupInfo : capGroupInfoMap.values()) {
            Long capacityGroupId = capGroupInfo.getCapacityGroupId();
            Set<Long> allGroupsUnderRootGroup = Sets.newHashSet(capacityGroupId);
            getAllGroupsUnderRootGroup(capacityGroupId, allCapacityGroupMap.values(), allGroupsUnderRootGroup);
            // Caches each root id with a "-"-joined list of itself and all its descendants, joined
            // in the set's iteration order.
            groupInheritPathInfoMap.put(capacityGroupId.toString(), StringUtils.join(allGroupsUnderRootGroup, "-"));
        }
        getPageCache().put("groupInheritPathInfoMap", SerializationUtils.serializeToBase64(groupInheritPathInfoMap));
        return new ArrayList<>(capGroupInfoMap.values());
    }

    /**
     * 递归收集能力组下的所有下级能力组
     */
    private void getAllGroupsUnderRootGroup(Long capacityGroupId, Collection<DynamicObject> allGroups,
                                            Set<Long> allGroupsUnderRootGroup) {
        // Scans every group for children of the given id and recurses into each child found. The
        // whole list is scanned once per visited group.
        List<Long> subGroups = new ArrayList<>();
        for (DynamicObject group : allGroups) {
            long groupId = group.getLong("id");
            if (capacityGroupId.longValue() == HRDyObjectPropUtil.getId(group.getDynamicObject("parentdim"))) {
                subGroups.add(groupId);
            }
        }
        if (subGroups.isEmpty()) {
            return;
        }
        allGroupsUnderRootGroup.addAll(subGroups);
        for (Long subGroupId : subGroups) {
            getAllGroupsUnderRootGroup(subGroupId, allGroups, allGroupsUnderRootGroup);
        }
    }

    /**
     * Follows parent links until a group without a parent is reached. The returned info carries
     * only the root's id; the check flag is set by the caller.
     */
    private CapGroupInfo getRootGroup(Long groupId, Map<Long, DynamicObject> idMap,
                                      Map<Long, DynamicObject> idParentMap) {
        DynamicObject current = idMap.get(groupId);
        DynamicObject parent = idParentMap.get(groupId);
        if (parent == null) {
            CapGroupInfo capGroupInfo = new CapGroupInfo();
            capGroupInfo.setCapacityGroupId(current.getLong("id"));
            return capGroupInfo;
        } else {
            return getRootGroup(parent.getLong("id"), idMap, idParentMap);
        }
    }

    /**
     * For each capacity item, builds the path from the root group down to the item's group, as
     * "-"-joined ids and as names separated by line breaks. The grade entry id is left null.
     */
    private Map<Long, CapItemInfo> getGroupInheritPathInfoMap(Map<Object, DynamicObject> capacityItemMap,
                                                              Map<Long, DynamicObject> idMap,
                                                              Map<Long, DynamicObject> idParentMap) {
        Map<Long, CapItemInfo> resultMap = new HashMap<>(capacityItemMap.size());
        for (Map.Entry<Object, DynamicObject> entrySet : capacityItemMap.entrySet()) {
            Object capacityItemId = entrySet.getKey();
            DynamicObject capItem = entrySet.getValue();
            long groupId = capItem.getLong("group.id");
            List<String> idPaths = new ArrayList<>();
            List<String> namePaths = new ArrayList<>();
            getGroupInheritPathInfo(groupId, idMap, idParentMap, idPaths, namePaths);
            String idPath = getInheritPathTxt(idPaths, "-");
            String namePath = getInheritPathTxt(namePaths, "\n");
            CapItemInfo capItemInfo = new CapItemInfo((Long) capacityItemId, null, idPath, namePath);
            resultMap.put((Long) capacityItemId, capItemInfo);
        }
        return resultMap;
    }

    /**
     * Collects ids from the given group upwards, leaf first. A group missing from idMap adds no
     * name, so the name path can be shorter than the id path.
     */
    private void getGroupInheritPathInfo(Long groupId, Map<Long, DynamicObject> idMap,
                                         Map<Long, DynamicObject> idParentMap, List<String> idPaths,
                                         List<String> namePaths) {
        DynamicObject current = idMap.get(groupId);
        idPaths.add(groupId.toString());
        if (current != null) {
            namePaths.add(current.getString("name"));
        }
        DynamicObject parent = idParentMap.get(groupId);
        if (parent == null) {
            return;
        }
        getGroupInheritPathInfo(parent.getLong("id"), idMap, idParentMap, idPaths, namePaths);
    }

    /**
     * Joins the list in reverse order: ["31", "20", "7"] with "-" gives "7-20-31".
     */
    private String getInheritPathTxt(List<String> paths, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (i == 0) {
                sb.append(paths.get(i));
            } else {
                sb.append(paths.get(i)).append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * 任职资格标准一级能力组多选控件初始化
     */
    private void initRootGroupCheckFlex(List<CapGroupInfo> allLevelOneGroup) {
        // Rewrites the root group cards and caches the checked ids. The cards are hidden unless
        // the scheme and both ranks are set. An empty group list leaves the cards and their
        // visibility as they are.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        DynamicObject lowRank = dataEntity.getDynamicObject("lowestrankcombo");
        DynamicObject highRank = dataEntity.getDynamicObject("highstrankcombo");
        //有系列有最高最低时才有数据
        boolean visible = rankScheme != null && lowRank != null && highRank != null;
        if (!visible) {
            getView().setVisible(Boolean.FALSE, "levelonegroupflex");
            return;
        }
        if (allLevelOneGroup.isEmpty()) {
            return;
        }
        Set<Long> selectedRootGroupIdSet = new HashSet<>(allLevelOneGroup.size());
        getModel().deleteEntryData("levelonegroupentryentity");
        int[] indexArr = getModel().batchCreateNewEntryRow("levelonegroupentryentity", allLevelOneGroup.size());
        for (int i = 0; i < indexArr.length; i++) {
            CapGroupInfo capGroupInfo = allLevelOneGroup.get(i);
            Long capacityGroupId = capGroupInfo.getCapacityGroupId();
            Boolean isCheck = capGroupInfo.isCheck();
            //记录勾选的一级能力组
            if (isCheck) {
                selectedRootGroupIdSet.add(capacityGroupId);
            }
            getModel().setValue("levelonegroup", capacityGroupId, indexArr[i]);
            getModel().setValue("levelonegroupischeck", isCheck, indexArr[i]);
        }
        getView().updateView("levelonegroupentryentity");
        //保存勾选的根能力组
        getPageCache().put("selectedRootGroupIds", SerializationUtils.serializeToBase64(selectedRootGroupIdSet));
        //全选标记只生效一次
        String firstLoadRootGroupFlex = getPageCache().get("loadChooseAllRootGroupCardEntryFlex");
        // The select-all flag is used once: after the first build it becomes "0", so later
        // rebuilds keep the user's choices.
        if ("1".equals(firstLoadRootGroupFlex)) {
            getPageCache().put("loadChooseAllRootGroupCardEntryFlex", "0");
        }

        getView().setVisible(Boolean.TRUE, "levelonegroupflex");
    }

    /**
     * Before save or confirm-change, every sequence, family and class row is marked as
     * business-changed, whether or not its values changed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) (args.getSource());
        String operateKey = formOperate.getOperateKey();
        if ("insertdata_his".equals(operateKey)) {
        }
        //保存时将岗位序列、族、类分录行标记为业务变更
        if ("save".equals(operateKey) || isConfireChangeBtn(operateKey)) {
            setBizChange(getModel().getEntryEntity("qualijobseqentity"));
            setBizChange(getModel().getEntryEntity("qualijobfamilyentity"));
            setBizChange(getModel().getEntryEntity("qualijobclassentity"));
        }
    }

    /**
     * Sets the biz-changed state and a flag array of {1L} on each row of the entry.
     */
    private void setBizChange(DynamicObjectCollection entryEntity) {
        entryEntity.stream().forEach(d -> {
            d.getDataEntityState().setBizChanged(true);
            d.getDataEntityState().setBizChangeFlags(new long[]{1L});
        });
    }

    /**
     * The rank tab pages are created at runtime, so for keys starting with "tabpageap" a TabPage
     * bound to this view is supplied with that key as its id.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String controlKey = e.getKey();
        if (controlKey.startsWith("tabpageap")) {
            TabPage tabPage = new TabPage();
            tabPage.setId(controlKey);
            tabPage.setKey(controlKey);
            tabPage.setView(this.getView());
            e.setControl(tabPage);
        }
    }
}
