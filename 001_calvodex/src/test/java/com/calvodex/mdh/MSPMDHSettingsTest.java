/*
 * Checks that MDHSettings narrows SelectQuery objects and parsed report statements to the helpdesk
 * held in MDHThreadLocal. Each test starts in helpdesk 2 and sets it back to null afterwards, so
 * no helpdesk carries over to later tests on the thread. Query results are read as RelationalAPI's
 * SQL text, report results as the statement's toString. grantSCPLicence makes
 * ServiceDeskUtil.isSCPLicense answer true until the returned mock is closed, and under it account
 * tables are expected to get a PortalAccounts subquery.
 */
package com.calvodex.mdh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class MSPMDHSettingsTest {

	private final MDHSettings settings = MDHSettings.getInstance();

	private String report(String tableName, String aliasName, String columnName) throws Exception {
		SelectQueryStatement statement = Example.reportStatement(tableName, aliasName, columnName);
		settings.updateHelpdeskCriteriaForReport(statement);
		return statement.toString();
	}

	/**
	 * A static mock stays active on the calling thread until close, so the caller must close it,
	 * as the finally in limitsAccountReportsBehindLicence does.
	 */
	public static MockedStatic<ServiceDeskUtil> grantSCPLicence() {
		MockedStatic<ServiceDeskUtil> licence = Mockito.mockStatic(ServiceDeskUtil.class);
		licence.when(new MockedStatic.Verification() {
			public void apply() {
				ServiceDeskUtil.isSCPLicense();
			}
		}).thenReturn(true);
		return licence;
	}

	@Before
	public void inHelpdesk2() {
		MDHThreadLocal.setHelpdesk(2L);
	}

	@After
	public void backToDefaultHelpdesk() {
		MDHThreadLocal.setHelpdesk(null);
	}

	@Test
	public void limitsQueriesToCurrentHelpdesk() throws Exception {
		SelectQuery accounts = new SelectQuery(Table.getTable("AccountDefinition"));
		// AccountDefinition gets one inner join to PortalAccounts and a criterion on its
		// HELPDESKID, while WorkOrder below is filtered on its own column without a join.
		settings.updateHelpdeskCriteria(accounts);
		String joined = "SELECT * FROM AccountDefinition INNER JOIN PortalAccounts ON AccountDefinition.ORG_ID = PortalAccounts.ACCOUNTID WHERE ";
		assertEquals(joined + "PortalAccounts.HELPDESKID = 2", RelationalAPI.getInstance().getSelectSQL(accounts));
		// A second call keeps a single join but ANDs a second copy of the criterion.
		settings.updateHelpdeskCriteria(accounts);
		assertEquals(joined + "(PortalAccounts.HELPDESKID = 2) AND (PortalAccounts.HELPDESKID = 2)", RelationalAPI.getInstance().getSelectSQL(accounts));
		SelectQuery workOrders = new SelectQuery(Table.getTable("WorkOrder"));
		settings.updateHelpdeskCriteria(workOrders);
		assertEquals("SELECT * FROM WorkOrder WHERE WorkOrder.HELPDESKID = 2", RelationalAPI.getInstance().getSelectSQL(workOrders));
	}

	@Test
	public void limitsReportsToCurrentHelpdesk() throws Exception {
		assertEquals("SELECT wo.WORKORDERID FROM WorkOrder wo WHERE wo.HELPDESKID = 2", report("WorkOrder", "wo", "WORKORDERID"));
		// Without the licence, AccountDefinition stays unfiltered.
		assertEquals("SELECT a.ORG_ID FROM AccountDefinition a", report("AccountDefinition", "a", "ORG_ID"));
		assertEquals("SELECT f.UDF_CHAR2 FROM WorkOrder_Fields f", report("WorkOrder_Fields", "f", "UDF_CHAR2"));
		try {
			// fail throws AssertionError, which is an Error, so catch (Exception) cannot swallow
			// it and only the expected refusal passes.
			report("WorkOrder_Fields", "f", "UDF_CHAR1");
			fail();
		} catch (Exception refused) {
			assertEquals("The field f.UDF_CHAR1 belongs to another helpdesk", refused.getMessage());
		}
	}

	@Test
	public void collectsReferredMDHTables() throws Exception {
		// assertEquals on lists also fixes the order of the tables.
		assertEquals(Arrays.asList("WorkOrder", "PortalAccounts", "SDSeqGenState", "WorkOrder_Fields"), settings.getReferredMDHTables());
	}

	@Test
	public void limitsAccountReportsBehindLicence() throws Exception {
		MockedStatic<ServiceDeskUtil> licence = grantSCPLicence();
		// With no helpdesk set, the expected SQL below filters on helpdesk 1.
		MDHThreadLocal.setHelpdesk(null);
		try {
			// Runs while the licence mock is active, before any report call.
			settings.loadReferredMDHTables();
			// Shared tail of the expected SQL: the first closing parenthesis ends the subquery,
			// the second ends the group opened before the account column.
			String portalAccounts = "IN (SELECT ACCOUNTID FROM PortalAccounts WHERE HELPDESKID = 1))";
			SelectQueryStatement accounts = Example.reportStatement("AccountDefinition", "a", "ORG_ID");
			accounts.setWhereExpression(new WhereExpression());
			// The existing condition a.ORG_ID > 7 stays first, and the helpdesk condition is
			// joined after it with AND.
			accounts.getWhereExpression().addWhereItem(settings.constructWhereItem("a", "ORG_ID", "7", ">"));
			settings.updateHelpdeskCriteriaForReport(accounts);
			assertEquals("SELECT a.ORG_ID FROM AccountDefinition a WHERE a.ORG_ID > 7 AND (a.org_id " + portalAccounts, accounts.toString());
			assertEquals("SELECT x.ACCOUNTID FROM AccountAdditionalFields x WHERE (x.ACCOUNTID " + portalAccounts, report("AccountAdditionalFields", "x", "ACCOUNTID"));
			// AccountCI is left unfiltered even under the licence.
			assertEquals("SELECT c.CIID FROM AccountCI c", report("AccountCI", "c", "CIID"));
			assertTrue(report("PortalAccounts", "p", "ACCOUNTID").endsWith("WHERE p.HELPDESKID = 1"));
			try {
				report("AccountAdditionalFields", "x", "UDF_CHAR1");
				fail();
			} catch (Exception refused) {
				assertEquals("The field x.UDF_CHAR1 belongs to another helpdesk", refused.getMessage());
			}
		} finally {
			licence.close();
		}
	}
}
