/*
 * Adds MSP account filtering to the MDH settings. A lazily created singleton keeps a lower-cased
 * list of tables whose primary key holds the reference to AccountDefinition. loadReferredMDHTables
 * fills that list once under an SCP license. The report path then checks it to decide whether to
 * add an IN subquery that limits rows to accounts linked to the current helpdesk in
 * PortalAccounts. The query, portal field and alias URL methods wrap the parent's behaviour with
 * account-specific steps.
 */
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPMDHSettings extends MDHSettings {

    /**
     * Shared instance, built on the first getInstance call and reused afterwards.
     */
    private static MSPMDHSettings settings = null;
    private static Logger out = Logger.getLogger(MSPMDHSettings.class.getName());
    /**
     * Filled by loadAccountReferredTables and read by the report criteria. It stays empty until
     * loading runs. Names are lower-cased so base table names match whatever their case.
     */
    private List<String> referredPKAccTablesLowerCase = new ArrayList<String>();

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized MSPMDHSettings getInstance() {
        if (settings == null) {
            settings = new MSPMDHSettings();
        }
        return settings;
    }

    @Override
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
        List<Table> tableList = query.getTableList();
        // The join is added only when AccountDefinition is queried and PortalAccounts is absent,
        // so repeated calls never add it twice.
        if (tableList.contains(Table.getTable("AccountDefinition")) && !tableList.contains(Table.getTable("PortalAccounts"))) {
            // Links AccountDefinition.ORG_ID to PortalAccounts.ACCOUNTID before the parent adds
            // its helpdesk criteria.
            Join portalAccJoin = new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, 2);
            query.addJoin(portalAccJoin);
        }
        out.log(Level.FINE, "MSP SQL Query START : {0}", RelationalAPI.getInstance().getSelectSQL(query));
        super.updateHelpdeskCriteria(query);
        out.log(Level.FINE, "MSP SQL Query END : {0}", RelationalAPI.getInstance().getSelectSQL(query));

    }

    /**
     * Scans every foreign key that points at the given table and records qualifying child tables
     * in the shared list.
     */
    private void loadAccountReferredTables(String accTableName) throws Exception{
        List<String> mdhtables = this.getMDHTables();
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(accTableName);
        if (referringTables != null && !referringTables.isEmpty()) {
            for (ForeignKeyDefinition fkd : referringTables) {
                Map<String, String> relationshipColumns = getRelationshipColumns(accTableName, fkd.getSlaveTableName(), false);
                TableDefinition childTableObj = MetaDataUtil.getTableDefinitionByName(fkd.getSlaveTableName());
                List<String> childPkColumns = childTableObj.getPrimaryKey().getColumnList();
                // A child qualifies only if it is not already listed, is not an MDH table, and its
                // relationship column is part of its own primary key. A child whose linking column
                // is an ordinary non-key column is skipped.
                if (!referredPKAccTablesLowerCase.contains(fkd.getSlaveTableName().toLowerCase()) && !(mdhtables.contains(fkd.getSlaveTableName())) && childPkColumns.contains(relationshipColumns.get(fkd.getSlaveTableName()))) {
                    referredPKAccTablesLowerCase.add(fkd.getSlaveTableName().toLowerCase());
                    // Recursion happens only for a self-referencing key. The child was just
                    // listed, so the nested scan skips it and ends.
                    if (accTableName.equals(fkd.getSlaveTableName())) {
                        this.loadAccountReferredTables(fkd.getSlaveTableName());
                    }
                }
            }
        }
        // The account table is listed after the scan, so reports based on AccountDefinition itself
        // also pass the membership check.
        referredPKAccTablesLowerCase.add("AccountDefinition".toLowerCase());
    }

    @Override
    public void loadReferredMDHTables() throws Exception {
        super.loadReferredMDHTables();
        if (MDHLicense.isSCPLicense()) {
            // An empty list means loading has not run yet. Later calls keep the list already
            // built.
            if (referredPKAccTablesLowerCase.isEmpty()) {
                this.loadAccountReferredTables("AccountDefinition");
            }
        }
    }

    protected void updateHelpdeskCriteriaForReportForMSP(String baseTableName, String baseAliasName, WhereExpression whereExpression, Vector tableList, FromTable baseFromTable) throws Exception {
        if (MDHLicense.isSCPLicense()) {
            updatePortalAccountsCriteriaForReports(baseTableName, baseAliasName, whereExpression);
        }
    }

    // Limits report rows to accounts mapped to the current helpdesk through PortalAccounts.
    private void updatePortalAccountsCriteriaForReports(String baseTableName, String baseAliasName, WhereExpression whereExpression) throws Exception {
        // Without MDH setup no helpdesk restriction applies, and the where expression is left
        // unchanged.
        if (!isMDHSetup()) {
            return;
        }
        if (!referredPKAccTablesLowerCase.contains(baseTableName.toLowerCase())) {
            return;
        }
        Map relationshipColumns = this.getRelationshipColumns("AccountDefinition", baseTableName, false);
        // A table with no relationship to AccountDefinition has no column to filter on, unless it
        // is the account table itself.
        if (relationshipColumns.isEmpty() && !"AccountDefinition".equalsIgnoreCase(baseTableName)) {
            return;
        }
        if ("AccountDefinition".equalsIgnoreCase(baseTableName)) {
            // For the account table, the filtered column is its own ORG_ID.
            relationshipColumns.put("AccountDefinition".toLowerCase(), "ORG_ID".toLowerCase());
        }

        // AND is added only when conditions already exist, so the new condition never starts with
        // a dangling operator.
        if (!whereExpression.getWhereItems().isEmpty()) {
            whereExpression.addOperator("AND");
        }
        // For base alias t mapped to column C, the finished condition reads t.C IN (SELECT
        // ACCOUNTID FROM PortalAccounts WHERE HELPDESKID = current id).
        String criteriaColumn = (String) relationshipColumns.get(baseTableName);
        WhereItem portalWhereItem = new WhereItem();
        WhereColumn leftWhereColumn = new WhereColumn();
        TableColumn leftTableColumn = new TableColumn();
        leftTableColumn.setTableName(baseAliasName);
        leftTableColumn.setColumnName(criteriaColumn);
        Vector leftColumnExpression = new Vector(1);
        leftColumnExpression.add(leftTableColumn);
        leftWhereColumn.setColumnExpression(leftColumnExpression);
        portalWhereItem.setLeftWhereExp(leftWhereColumn);
        portalWhereItem.setOperator("IN");

        // Builds the subquery by hand from select, from and where parts, because this path edits
        // parsed SQL statements rather than SelectQuery objects.
        SelectQueryStatement portalStatement = new SelectQueryStatement();
        TableColumn tableColumn = new TableColumn();
        tableColumn.setColumnName("ACCOUNTID");
        Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        SelectColumn portalSelectColumn = new SelectColumn();
        portalSelectColumn.setColumnExpression(columnExpression);
        Vector selectItemList = new Vector(1);
        selectItemList.add(portalSelectColumn);
        SelectStatement selectStatement = new SelectStatement();
        selectStatement.setSelectClause("SELECT");
        selectStatement.setSelectItemList(selectItemList);
        portalStatement.setSelectStatement(selectStatement);

        FromTable fromTable = new FromTable();
        fromTable.setTableName("PortalAccounts");
        Vector tableListVector = new Vector(1);
        tableListVector.add(fromTable);
        FromClause fromClause = new FromClause();
        fromClause.setFromClause("FROM");
        fromClause.setFromItemList(tableListVector);
        portalStatement.setFromClause(fromClause);

        WhereExpression portalWhereExpression = new WhereExpression();
        // The helpdesk is the current one: the thread's helpdesk, else the default helpdesk.
        portalWhereExpression.addWhereItem(constructWhereItem(null, "HELPDESKID", String.valueOf(getCurrentHelpdeskId()), "="));
        portalStatement.setWhereExpression(portalWhereExpression);
        portalWhereItem.setRightWhereSubQuery(portalStatement);
        // The IN item is wrapped in its own expression so it is added to the outer where clause as
        // one unit.
        WhereExpression portalItemExpression = new WhereExpression();
        portalItemExpression.addWhereItem(portalWhereItem);
        whereExpression.addWhereExpression(portalItemExpression);
    }

    @Override
    protected void checkForOtherPortalFields(SelectQueryStatement selectQuery) throws Exception {
        // The parent check runs for every license; the additional account fields table is checked
        // only under SCP.
        super.checkForOtherPortalFields(selectQuery);
        if (MDHLicense.isSCPLicense()) {
            super.checkForOtherPortalFields(selectQuery,"AccountAdditionalFields");
        }
    }

      @Override
    public void saveInstanceAliasURL(EntityOperation operation, JSONObject inputJSON) throws Exception {       
        // The parent save runs first. Under SCP, the input is then checked with the portal URL
        // validator, and a true result rejects the request as an alias_url error with code 11090.
        super.saveInstanceAliasURL(operation, inputJSON);        
        if (ServiceDeskUtil.isSCPLicense() && MSPDeskUtil.getInstance().validateCxportalAndPortalUrls(inputJSON)) {
            throw new SDPAPIException("scp.portal.url.not.unique", inputJSON.optString("alias_url"), 11090, "alias_url");            
        }
    }

}
