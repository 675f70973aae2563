/*
 * Walks through the helpdesk features in the order a caller would and prints each result. It first
 * draws sequence values in the default helpdesk and in helpdesk 2, then runs setValue, rename and
 * remove. Next it makes an instance update through the entity API and adds helpdesk criteria to a
 * SelectQuery and to a report statement.
 */
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Runs the sequences, the entity API call and the helpdesk criteria as their callers would and
 * prints what comes back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		LongSequenceGenerator accounts = new LongSequenceGenerator();
		accounts.init("AccountDefinition.ORG_ID");
		System.out.println("accounts: " + accounts.nextValue() + ", " + accounts.nextValue() + " " + accounts);
		LongSequenceGenerator workOrders = new LongSequenceGenerator();
		workOrders.init("WorkOrder.WORKORDERID");
		System.out.println("work orders of the default helpdesk: " + workOrders.nextValue() + ", " + workOrders.nextValue());
		// Switching the thread to helpdesk 2 makes the work-order sequence draw from that
		// helpdesk's blocks, while the accounts sequence goes on globally.
		MDHThreadLocal.setHelpdesk(2L);
		System.out.println("work orders of helpdesk 2: " + workOrders.nextValue() + ", " + workOrders.nextValue() + "; accounts: " + accounts.nextValue());
		// Returning to the default helpdesk before resetting makes setValue act on its values.
		MDHThreadLocal.setHelpdesk(null);
		System.out.println("setValue(650): " + accounts.setValue(650L) + ", then " + accounts.nextValue() + " " + accounts);
		accounts.renameTo("Account.ID");
		System.out.println("renamed: " + accounts.nextValue() + " " + accounts);
		// After remove, a fresh init of the same name starts the sequence again.
		accounts.remove();
		accounts.init("Account.ID");
		System.out.println("removed and inited again: " + accounts.nextValue());

		JSONObject input = new JSONObject().put("alias_url", "https://it.example.com");
		// The thread helpdesk is null here, so the alias URL is stored under the default
		// helpdesk's ID.
		CommonAPIUtil.invokeAPICall("instance", null, EntityOperation.UPDATE, input, null, null, true, true, false, 1L, false, null);
		System.out.println("alias URLs: " + MDHSettings.getInstance().getConfiguration().get("helpdesks"));

		MDHThreadLocal.setHelpdesk(2L);
		SelectQuery query = new SelectQuery(Table.getTable("AccountDefinition"));
		// With helpdesk 2 set, each MDH table of the query gains HELPDESKID = 2.
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
		System.out.println("query: " + RelationalAPI.getInstance().getSelectSQL(query));
		// The statement has no WHERE; updateHelpdeskCriteriaForReport creates one and adds a
		// condition under alias wo if WorkOrder is an MDH table.
		SelectQueryStatement report = reportStatement("WorkOrder", "wo", "WORKORDERID");
		MDHSettings.getInstance().updateHelpdeskCriteriaForReport(report);
		System.out.println("report: " + report);
		// The first call loads the list from foreign-key metadata.
		System.out.println("referred MDH tables: " + MDHSettings.getInstance().getReferredMDHTables());
	}

	/**
	 * SELECT alias.column FROM table alias
	 */
	static SelectQueryStatement reportStatement(String tableName, String aliasName, String columnName) {
		TableColumn column = new TableColumn();
		// The column names the alias, not the table, which is how checkForOtherPortalFields finds
		// it.
		column.setTableName(aliasName);
		column.setColumnName(columnName);
		SelectColumn selectColumn = new SelectColumn();
		selectColumn.setColumnExpression(vector(column));
		SelectStatement select = new SelectStatement();
		select.setSelectClause("SELECT");
		select.setSelectItemList(vector(selectColumn));
		FromTable fromTable = new FromTable();
		fromTable.setTableName(tableName);
		fromTable.setAliasName(aliasName);
		FromClause from = new FromClause();
		from.setFromClause("FROM");
		from.setFromItemList(vector(fromTable));
		SelectQueryStatement statement = new SelectQueryStatement();
		statement.setSelectStatement(select);
		statement.setFromClause(from);
		return statement;
	}

	/**
	 * Wraps one item in a raw Vector, the list type these statement setters take.
	 */
	private static Vector vector(Object item) {
		Vector vector = new Vector();
		vector.add(item);
		return vector;
	}
}
