/*
 * Holds the multi-helpdesk configuration read from the mdh.json resource and works out which
 * helpdesk the running code serves: a helpdesk under creation first, then the thread's helpdesk
 * from MDHThreadLocal, then the configured default. Query and report builders call it to add a
 * HELPDESKID condition for each MDH table they read, and report statements are also checked
 * against field owners. Sequence code asks it for id blocks. The owner of each block is kept in
 * blockOwners, which only the two synchronized methods read or change after construction.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The multi-helpdesk settings of mdh.json; getInstance() gives the MSP settings.
 */
public class MDHSettings {

	private static final String HELPDESK_COLUMN = "HELPDESKID";

	/**
	 * Parsed once per instance; updateUserDefaultHelpdesk and saveInstanceAliasURL change this
	 * shared object in place.
	 */
	private final JSONObject configuration = new JSONObject(new JSONTokener(MDHSettings.class.getResourceAsStream("/mdh.json")));
	private final List<String> mdhTables = new ArrayList<String>();
	private List<String> referredMDHTables = null;
	// Id block -> the helpdesk that owns it.
	private final Map<Long, Long> blockOwners = new HashMap<Long, Long>();
	private Long newHelpDeskId = null;
	private boolean migrationOperationInvoked = false;

	protected MDHSettings() {
		JSONArray tables = configuration.getJSONArray("mdhTables");
		for (int i = 0; i < tables.length(); i++) {
			mdhTables.add(tables.getString(i));
		}
		// Block 0, ids 1 to rangeSize, belongs to the default helpdesk from the start, so
		// getNewStartSequence never hands it out; the configuration field is already set when this
		// runs.
		blockOwners.put(0L, getDefaultHelpdeskId());
	}

	public static MDHSettings getInstance() {
		return MSPMDHSettings.getInstance();
	}

	public JSONObject getConfiguration() {
		return configuration;
	}

	public boolean isAssetBuild() {
		return Boolean.getBoolean("AssetBuild");
	}

	/**
	 * Returns false when the user is not found or has no roles in that helpdesk, whether the roles
	 * entry is missing or empty; otherwise the user's entry in the shared configuration is
	 * changed.
	 */
	public boolean updateUserDefaultHelpdesk(HttpServletRequest req, Long userId, Long helpdeskId) {
		MDHUsers users = MDHUsers.getInstance();
		JSONObject user = users.findUser("id", userId);
		JSONArray roles = user == null ? null : users.getRolesInHelpdesk(user, helpdeskId);
		if (roles == null || roles.isEmpty()) {
			return false;
		}
		user.put("defaultHelpdesk", helpdeskId);
		return true;
	}

	public Long getDefaultHelpdeskId() {
		return configuration.getLong("defaultHelpdesk");
	}

	public boolean isDefaultHelpdesk(Long helpdeskId) {
		return getDefaultHelpdeskId().equals(helpdeskId);
	}

	public boolean isHelpDeskCreationInProcess() {
		return newHelpDeskId != null;
	}

	public Long getNewHelpDeskId() {
		return newHelpDeskId;
	}

	public void setNewHelpDeskId(Long helpdeskId) {
		newHelpDeskId = helpdeskId;
	}

	public boolean isMigrationOperationInvoked() {
		return migrationOperationInvoked;
	}

	public void setMigrationOperationInvoked(boolean invoked) {
		migrationOperationInvoked = invoked;
	}

	/**
	 * A helpdesk being created, else the running thread's helpdesk, else the default helpdesk.
	 */
	public Long getCurrentHelpdeskId() {
		Long helpdeskId = isHelpDeskCreationInProcess() ? getNewHelpDeskId() : MDHThreadLocal.getHelpdesk();
		return helpdeskId == null ? getDefaultHelpdeskId() : helpdeskId;
	}

	public boolean isMDHSetup() {
		// The helpdesks object is keyed by helpdesk ID, so a single configured helpdesk is not an
		// MDH setup.
		return configuration.getJSONObject("helpdesks").length() > 1;
	}

	public List<String> getMDHTables() {
		return mdhTables;
	}

	/**
	 * Collects the MDH tables and the tables whose foreign keys refer to them.
	 */
	public void loadReferredMDHTables() throws Exception {
		// The copy keeps the MDH tables first, and the contains check adds a table that refers to
		// several of them only once; names are compared with case, and only direct references are
		// followed.
		List<String> tables = new ArrayList<String>(mdhTables);
		for (String mdhTable : mdhTables) {
			for (ForeignKeyDefinition fkd : MetaDataUtil.getReferringForeignKeyDefinitions(mdhTable)) {
				if (!tables.contains(fkd.getSlaveTableName())) {
					tables.add(fkd.getSlaveTableName());
				}
			}
		}
		referredMDHTables = tables;
	}

	public List<String> getReferredMDHTables() throws Exception {
		if (referredMDHTables == null) {
			loadReferredMDHTables();
		}
		return referredMDHTables;
	}

	/**
	 * Maps the slave table, in any case, to its column that refers to the master table; the map is
	 * empty when there is none. Only that direction is looked up: isReverse is not used.
	 */
	public Map<String, String> getRelationshipColumns(String masterTableName, String slaveTableName, boolean isReverse) {
		// Keys ignore case; when the slave has several foreign keys to the master, each put
		// replaces the last, so only the last column listed is kept.
		Map<String, String> relationshipColumns = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (ForeignKeyDefinition fkd : MetaDataUtil.getReferringForeignKeyDefinitions(masterTableName)) {
			if (fkd.getSlaveTableName().equalsIgnoreCase(slaveTableName)) {
				relationshipColumns.put(slaveTableName, fkd.getSlaveColumnName());
			}
		}
		return relationshipColumns;
	}

	/**
	 * Matches the table name with case, not an alias; each MDH table adds its own condition that
	 * HELPDESKID equals the current helpdesk, joined with AND to existing criteria, so helpdesk 2
	 * gives TABLE.HELPDESKID = 2.
	 */
	public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
		Long helpdeskId = getCurrentHelpdeskId();
		for (Table table : query.getTableList()) {
			if (mdhTables.contains(table.getTableName())) {
				Criteria criteria = new Criteria(new Column(table.getTableName(), HELPDESK_COLUMN), helpdeskId);
				query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
			}
		}
	}

	/**
	 * Limits a report statement to the current helpdesk's rows of each MDH table it reads, lets the
	 * MSP settings add theirs and refuses fields of other helpdesks.
	 */
	public void updateHelpdeskCriteriaForReport(SelectQueryStatement statement) throws Exception {
		Vector fromItems = statement.getFromClause().getFromItemList();
		WhereExpression whereExpression = statement.getWhereExpression();
		if (whereExpression == null) {
			whereExpression = new WhereExpression();
			statement.setWhereExpression(whereExpression);
		}
		String helpdeskId = String.valueOf(getCurrentHelpdeskId());
		for (Object fromItem : fromItems) {
			FromTable fromTable = (FromTable) fromItem;
			if (mdhTables.contains(fromTable.getTableName())) {
				// AND goes only between items, so the first condition in an empty WHERE has no
				// leading operator.
				if (!whereExpression.getWhereItems().isEmpty()) {
					whereExpression.addOperator("AND");
				}
				// The alias binds the condition to that occurrence, so a table read under two
				// aliases gets one condition for each.
				whereExpression.addWhereItem(constructWhereItem(getAliasName(fromTable), HELPDESK_COLUMN, helpdeskId, "="));
			}
		}
		// The first FROM item is taken as the base table; an empty FROM list makes Vector.get
		// throw.
		FromTable baseFromTable = (FromTable) fromItems.get(0);
		updateHelpdeskCriteriaForReportForMSP(baseFromTable.getTableName(), getAliasName(baseFromTable), whereExpression, fromItems, baseFromTable);
		checkForOtherPortalFields(statement);
	}

	protected void updateHelpdeskCriteriaForReportForMSP(String baseTableName, String baseAliasName, WhereExpression whereExpression, Vector tableList, FromTable baseFromTable) throws Exception {
	}

	private String getAliasName(FromTable fromTable) {
		return fromTable.getAliasName() == null ? fromTable.getTableName() : fromTable.getAliasName();
	}

	protected WhereItem constructWhereItem(String tableName, String columnName, String value, String operator) {
		TableColumn column = new TableColumn();
		column.setTableName(tableName);
		column.setColumnName(columnName);
		WhereItem whereItem = new WhereItem();
		whereItem.setLeftWhereExp(toWhereColumn(column));
		whereItem.setOperator(operator);
		whereItem.setRightWhereExp(toWhereColumn(value));
		return whereItem;
	}

	private WhereColumn toWhereColumn(Object expression) {
		Vector columnExpression = new Vector(1);
		columnExpression.add(expression);
		WhereColumn whereColumn = new WhereColumn();
		whereColumn.setColumnExpression(columnExpression);
		return whereColumn;
	}

	protected void checkForOtherPortalFields(SelectQueryStatement selectQuery) throws Exception {
		checkForOtherPortalFields(selectQuery, "WorkOrder_Fields");
	}

	/**
	 * Refuses a statement that selects a column of the table owned by another helpdesk.
	 */
	protected void checkForOtherPortalFields(SelectQueryStatement selectQuery, String tableName) throws Exception {
		// Maps column name to owning helpdesk for this table; a table without an entry is not
		// checked, but a missing fieldOwners key throws.
		JSONObject fieldOwners = configuration.getJSONObject("fieldOwners").optJSONObject(tableName);
		if (fieldOwners == null) {
			return;
		}
		List<String> tableNames = new ArrayList<String>();
		// Columns may name the table directly or by any of its aliases in the FROM list.
		tableNames.add(tableName);
		for (Object fromItem : selectQuery.getFromClause().getFromItemList()) {
			if (tableName.equals(((FromTable) fromItem).getTableName())) {
				tableNames.add(getAliasName((FromTable) fromItem));
			}
		}
		String helpdeskId = String.valueOf(getCurrentHelpdeskId());
		for (Object selectItem : selectQuery.getSelectStatement().getSelectItemList()) {
			for (Object expression : ((SelectColumn) selectItem).getColumnExpression()) {
				if (expression instanceof TableColumn && tableNames.contains(((TableColumn) expression).getTableName())) {
					Object owner = fieldOwners.opt(((TableColumn) expression).getColumnName());
					// Compared as strings, so an owner stored as the number 2 matches helpdesk
					// "2"; columns without an owner pass, and owner 2 under helpdesk 3 is refused.
					if (owner != null && !helpdeskId.equals(String.valueOf(owner))) {
						throw new Exception("The field " + expression + " belongs to another helpdesk");
					}
				}
			}
		}
	}

	/**
	 * Keeps the alias URL for the current helpdesk; a rollback of the surrounding transaction
	 * puts the previous one back.
	 */
	public void saveInstanceAliasURL(EntityOperation operation, JSONObject inputJSON) throws Exception {
		final JSONObject helpdesks = configuration.getJSONObject("helpdesks");
		final String helpdeskId = String.valueOf(getCurrentHelpdeskId());
		// Null when the helpdesk had no URL; org.json removes a key put with null, so a rollback
		// then removes the new URL.
		final Object previousURL = helpdesks.opt(helpdeskId);
		helpdesks.put(helpdeskId, inputJSON.getString("alias_url"));
		// Without a running transaction the new URL stays and nothing undoes it.
		Transaction transaction = DataAccess.getTransactionManager().getTransaction();
		if (transaction != null) {
			transaction.registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					if (status != Status.STATUS_COMMITTED) {
						helpdesks.put(helpdeskId, previousURL);
					}
				}
			});
		}
	}

	public long getRangeSize() {
		return configuration.getLong("rangeSize");
	}

	/**
	 * Ids are 1-based: with range size 1000, ids 1 to 1000 are block 0 and 1001 is block 1;
	 * current 0 also gives block 0, as Java division truncates toward zero.
	 */
	long getBlock(long id) {
		return (id - 1) / getRangeSize();
	}

	/**
	 * Gives the helpdesk the first block after the current value's block that nobody owns, and
	 * returns its first id.
	 */
	public synchronized Long getNewStartSequence(Long helpdeskId, Long current, String sequenceName) {
		// Blocks up to the current value's block are never handed out again. With range size 1000
		// and current 0 the search starts at block 1; if that is owned it moves to block 2,
		// records the helpdesk and returns 2001. Synchronized so two helpdesks cannot take the
		// same block.
		long block = getBlock(current) + 1;
		while (blockOwners.containsKey(block)) {
			block++;
		}
		blockOwners.put(block, helpdeskId);
		return block * getRangeSize() + 1;
	}

	/**
	 * True when the batch end lies in a block that the helpdesk does not own.
	 */
	public synchronized boolean isAllocatedRangeReached(Long helpdeskId, Long current, Long batchEnd) {
		// An unowned block maps to null, which never equals the ID, so it counts as reached; with
		// range size 1000 and block 1 owned by helpdesk 3, batch end 1500 is not reached for
		// helpdesk 3 but is for any other.
		return !helpdeskId.equals(blockOwners.get(getBlock(batchEnd)));
	}
}
