/*
 * Hands out long sequence values in batches reserved from the database, keeping a separate cursor
 * per sequence name and helpdesk in the shared static map lastGenVaues. init validates settings
 * and loads the first batch, and nextValue advances the cached cursor, calling getNextBatch
 * whenever the batch is used up. getNextBatch, setValue and remove suspend any caller transaction,
 * do their database work in a fresh one, and resume the caller's afterwards. Non-default helpdesks
 * with a non-negative ID are served by sdSeqApi for names in seqNamesOfMDHTables; everything else
 * goes through seqApi.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.SequenceGeneratorBean;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

public class LongSequenceGenerator implements SequenceGenerator {
    private static final Logger OUT = Logger.getLogger(LongSequenceGenerator.class.getName());

	/**
	 * Default batch size, replaced in init by SeqGenBatchSize when configured, and ignored by
	 * getBatchSize for names in the sequence-enabled list, which get 1.
	 */
	protected int batchSize=300;
	protected long startValue=0;
	protected String name ;

	protected static SequenceGeneratorBean seqApi;
	private static SDSequenceGeneratorBean sdSeqApi;
	/**
	 * Maps each name-plus-helpdesk key to [last issued value, batch end]; for example, name X with
	 * helpdesk 5 gives key X5. The arrays are updated in place and then put back.
	 */
	private static Map<String,Long[]> lastGenVaues = new ConcurrentHashMap<String,Long[]>();
	private static List<String> modules = new ArrayList<String>();
	/**
	 * Generator names of single-column primary keys on the MDH-referred tables. The list is filled
	 * once all modules are loaded and consulted by init, getNextBatch, setValue, remove and
	 * renameTo.
	 */
	protected static List<String> seqNamesOfMDHTables = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Shared across instances; stays false until loadApplicationSeqGenDetails succeeds, so each
	 * getNextBatch retries the load until then.
	 */
	private static boolean isAllModuleLoaded = false;
	private List<String> sequenceEnabledTableList = null;
	private boolean isInvokedFromMigration = false;
	
    
	/**
	 * Creates both sequence beans and fills the module list that loadApplicationSeqGenDetails
	 * checks against the data dictionary.
	 */
	protected  static synchronized void initSeqApi() throws PersistenceException
	{
	        seqApi = new SequenceGeneratorBean();
	        sdSeqApi = new SDSequenceGeneratorBean();
	        modules.add("Asset");
			modules.add("CMDB");
			modules.add("Helpdesk");
			modules.add("HelpDeskDynamic");
			modules.add("ServiceDesk_Client");
	}
	
	private void loadApplicationSeqGenDetails(){
		try{
			List<String> mdhTables = new ArrayList<String>();
			int loadedModules = 0;
			for (String module : modules) {
				// A module counts as loaded when its data dictionary is available; the MDH names
				// are collected only when all listed modules are.
				if (MetaDataUtil.getDataDictionary(module) != null) {
					loadedModules++;
				}
			}
			if(loadedModules == modules.size()) {	
				// Also needs the cache repository, unless the call comes from a migration.
				// Otherwise the flag stays false and the load is retried on the next batch fetch.
				if(CacheManager.getCacheRepository() != null || isInvokedFromMigration){
				isAllModuleLoaded = true;
				mdhTables = MDHSettings.getInstance().getReferredMDHTables();
				for(String tableName : mdhTables){
					TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);
					List<String> primaryKeyColumns = table.getPrimaryKey().getColumnList();
					// Only tables with a single-column primary key that has a unique-value
					// generator contribute; SDSeqGenState is always left out.
					if(primaryKeyColumns.size() == 1){
						UniqueValueGeneration uvg=table.getColumnDefinitionByName(primaryKeyColumns.get(0)).getUniqueValueGeneration(); 
						if(!"SDSeqGenState".equals(tableName) && uvg!=null){ 
							seqNamesOfMDHTables.add(uvg.getGeneratorName());
						}
					}
				}
			}
			} 
		}catch(Exception e){
			// Any failure resets the flag, so the next getNextBatch retries the load.
			isAllModuleLoaded = false;
			e.printStackTrace();
		}
	}
	
	public void init(String name) throws PersistenceException 
	{
		this.name=name;
		isInvokedFromMigration = MDHSettings.getInstance().isMigrationOperationInvoked();
		// Names already known as MDH sequences skip validation and the config lookup, keeping the
		// default batch size and start value.
		if(!seqNamesOfMDHTables.contains(name)){
			if (name == null || name.trim().length()==0)
			{
				throw new IllegalArgumentException("SeqName cannot be null or empty");
			}


			String seqGenBatchSize=PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
			String seqGenStartValue=PersistenceInitializer.getConfigurationValue("SeqGenStartValue");
			if(seqGenBatchSize!=null)
			{
				batchSize=Integer.parseInt(seqGenBatchSize);
			}
			if(seqGenStartValue!=null)
			{
				startValue=Long.parseLong(seqGenStartValue);
			}
			long sv=(Long)getStartValue();
			long mv=(Long)getMaxValue();
			if (sv > mv)
			{
				throw new IllegalArgumentException("startValue :: ["+sv+"] cannot be more than maxValue :: ["+mv +"] in the sequence generator :: ["+name+"]");
			}
		}
		
		// initSeqApi also fills the module list. With that list empty, the loaded-module count of
		// zero would match its size, and the MDH names would be loaded without checking any
		// module.
		if (seqApi == null) //this needs to be done before a getNextBatch call is made
		{
			initSeqApi();
		}

		getNextBatch();
		OUT.log(Level.FINE, "{0} : after init", this);
 	}
	/**
	 * Fetches a new batch of sequence values from the db for the current helpdesk.
	 * @throws PersistenceException
	 */
	protected void getNextBatch() throws PersistenceException
	{
		 OUT.log(Level.FINE, "{0} Inside getNextBatch...",this);
		Transaction oldTransaction=null;
		Long helpdeskId = null;	
		// A class-level lock lets only one instance at a time run the shared one-time load.
		synchronized(LongSequenceGenerator.class){
		if(!isAllModuleLoaded){
			loadApplicationSeqGenDetails();
		}
		}
		try{
		// The caller's transaction is suspended so the batch reservation commits on its own, even
		// if the caller later rolls back; it is resumed in the finally block.
		oldTransaction=suspendTransaction();
		try
		{
			helpdeskId = getHelpdeskID();
			DataAccess.getTransactionManager().begin();
			Long[]   genvalues=null;
			// Routing: a non-default helpdesk with a non-negative ID uses sdSeqApi for MDH
			// sequence names and seqApi otherwise. The default helpdesk and negative IDs always
			// use seqApi.
			if(!MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) && !(helpdeskId < 0)){
			if(seqNamesOfMDHTables.contains(name)){
				genvalues=sdSeqApi.getNextBatch(this);
				// The returned start is decremented because nextValue increments before returning.
				// A batch start of 1001 is stored as 1000, so the first value issued is 1001.
				genvalues[0] = (genvalues[0]-1);
				lastGenVaues.put(name+helpdeskId, genvalues);
			}
			else{
				genvalues=seqApi.getNextBatch(this);
				genvalues[0] = (genvalues[0]-1);
				lastGenVaues.put(name+helpdeskId, genvalues);			
			}
			}
			else{
				genvalues=seqApi.getNextBatch(this);
				genvalues[0] = (genvalues[0]-1);
				lastGenVaues.put(name+helpdeskId, genvalues);
			}
			DataAccess.getTransactionManager().commit();
	        // If the default helpdesk has reached its allocated range, the batch is moved to a new
	        // start. For example, a new start of 1001 with batch size 300 gives [1000, 1300], and
	        // with batch size 1 it gives [1000, 1001].
	        if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) && MDHSettings.getInstance().isAllocatedRangeReached(helpdeskId,genvalues[0],genvalues[1])){
	        	genvalues[0] = MDHSettings.getInstance().getNewStartSequence(helpdeskId,genvalues[0], name);
	        	genvalues[0] = (genvalues[0]-1);
	        	genvalues[1] = genvalues[0]+getBatchSize();
	        	seqApi.setBatchEnd(name, genvalues[1]);
	        	lastGenVaues.put(name+helpdeskId, genvalues);
	        	}
		}
		catch(Exception ex)
		{
			// Rollback is attempted only while a transaction is bound. A rollback failure is only
			// logged, so the original error is the one that propagates.
			try
	         {
	             if(DataAccess.getTransactionManager().getTransaction() != null){
	                 DataAccess.getTransactionManager().rollback();
	             }
	         }
	         catch(Exception e)
	         {
	             OUT.log(Level.FINE,"Error while rollback : ",e);
	         }
			throw new PersistenceException(ex.getMessage(),ex);
		}
		}finally{
			// The caller's suspended transaction is restored here even when the batch fetch fails.
			resumeTransaction(oldTransaction);
		}
	}
	/**
	 * Reset the CurrentValue of the sequence to the value passed.
	 */
	public synchronized Object setValue (Object val) throws DataAccessException
	{
		long longVal=(Long) val;
		Long helpdeskId = getHelpdeskID();
		// With no cached batch for this name and helpdesk, one is fetched first so the comparison
		// has a batch end.
		Long[] genvalues=lastGenVaues.get(name+helpdeskId);
		if(genvalues == null){
			try{
				getNextBatch();
			}catch(PersistenceException pe){
				throw new DataAccessException(pe.getMessage(),pe);
			}
			genvalues=lastGenVaues.get(name+helpdeskId);
		}
		OUT.log(Level.FINE, "LS : Current Val {0} Set Val {1}",new Object[]{genvalues[0],val}) ;

		// When the requested value lies past the batch end, the end is moved to the next multiple
		// of the batch size above it. With batch size 300 and value 1000, 1000/300 is 3, plus 1
		// gives an end of 1200.
		if((genvalues[1]).longValue() < longVal){
			OUT.log(Level.FINE, "{0} Incoming value {1} is greater than the batchEnd. So recalculating the batchEnd",new Object[]{this,longVal}) ;
			
			Transaction oldTransaction=null;	
			try{
		
			oldTransaction=suspendTransaction();

	
			try
			{
				DataAccess.getTransactionManager().begin();
				long multiplier = (longVal / getBatchSize());
				multiplier+=1;
				genvalues[1] = getBatchSize()*multiplier;
				lastGenVaues.put(name+helpdeskId, genvalues);

				OUT.log(Level.FINE, "{0} BatchEnd calculated as {1}",new Object[]{this,genvalues[1]}) ;
				// Same routing as in getNextBatch, so the new end is persisted in whichever bean
				// owns this sequence.
				if(!MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) && !(helpdeskId < 0)){
				if(seqNamesOfMDHTables.contains(name)){
					sdSeqApi.setBatchEnd(name, genvalues[1]);
				}
				else{
					seqApi.setBatchEnd(name, genvalues[1]);
				}
				}
				else{
					seqApi.setBatchEnd(name, genvalues[1]);
				}
				DataAccess.getTransactionManager().commit();
			}
			catch(Exception ex)
			{
				try
				{
					if(DataAccess.getTransactionManager().getTransaction() != null){
						DataAccess.getTransactionManager().rollback();
					}
				}
				catch(Exception e)
				{
					OUT.log(Level.FINE,"Error while rollback : ",e);
				}
				throw new PersistenceException(ex.getMessage(),ex);
			}

			}
			catch (PersistenceException pe)
			{
				throw new DataAccessException(pe.getMessage(),pe);
			}
			catch (Exception e) {
				throw new DataAccessException(e.getMessage(),e);
			}finally{
				try {
					resumeTransaction(oldTransaction);
				} catch (PersistenceException e) {
					throw new DataAccessException(e.getMessage(),e);
				}
			}
		}
		// The cursor only moves forward. A value at or below the current one leaves it unchanged;
		// a higher one sets it to the value plus one, so 1000 becomes 1001.
		genvalues[0]=(genvalues[0]<longVal)?longVal+1:genvalues[0];
		lastGenVaues.put(name+helpdeskId, genvalues);

		return genvalues[0];
	}

	public synchronized Object nextValue() throws RuntimeException
	{
		Long helpdeskId = getHelpdeskID();
		Long[] genvalues=lastGenVaues.get(name+helpdeskId);
		// A batch is used up when the cursor reaches its end. With [1000, 1300], calls return 1001
		// through 1300, and the next call fetches a new batch.
		if( genvalues == null || (genvalues[1] <= genvalues[0]) ){
			try
			{
	
				getNextBatch();
				genvalues=lastGenVaues.get(name+helpdeskId);
			}
			catch(PersistenceException pe)
			{
				throw new RuntimeException(pe.getMessage(),pe);
			}}
		genvalues[0] = (genvalues[0]+1);
		lastGenVaues.put(name+helpdeskId, genvalues);
		OUT.log(Level.FINE, "{0} :  RETURNING {1} -2 : ",new Object[]{this,genvalues[0]}) ;
		return genvalues[0];
	}
	public void cleanup() throws PersistenceException
	{
		//does nothing
		OUT.log(Level.FINEST,"{0} : cleanup called.", this ) ;
	}

	public void remove() throws PersistenceException
	{
		OUT.log(Level.FINEST,"{0} : remove called.", this ) ;
		Transaction oldTransaction=null;
		try
		{
			oldTransaction=suspendTransaction();
			try
			{
				DataAccess.getTransactionManager().begin();

				// Drops the sequence from both beans and from the MDH name list inside one
				// transaction, whichever bean actually held it.
				seqApi.removeSequence(name, "BIGINT");
				sdSeqApi.removeSequence(name, "BIGINT");
				seqNamesOfMDHTables.remove(name);
				DataAccess.getTransactionManager().commit();
			}
			catch(Exception ex)
			{
				try
				{
					if(DataAccess.getTransactionManager().getTransaction() != null){
						DataAccess.getTransactionManager().rollback();
					}
				}
				catch(Exception exc)
				{
					OUT.log(Level.FINE,"Error while rollback : ",exc);
				}
				throw new PersistenceException(ex.getMessage(),ex);
			}
			OUT.log(Level.FINEST,"{0} : Successfully removed sequence", this ) ;

		}
		catch (Exception e)
		{
			// Wraps every failure, including the PersistenceException thrown just above, so
			// callers always see this message.
			throw new PersistenceException("Exception when removing sequence",e);
		}
		finally
		{
			
			resumeTransaction(oldTransaction);
			
		}
	}
	
	public String toString()
	{
		// Reads only the cached pair; unlike getCurrentValue, it never fetches a batch.
		Long helpdeskId = getHelpdeskID();
		Long[] genvalues=lastGenVaues.get(name+helpdeskId);
		return "<"+ super.toString()
		+ " NAME=\""+name+"\""
		+ " CURRENT_VALUE=\""+ genvalues[0]+"\""
		+ " BATCH_END=\""+ genvalues[1]+"\""
		+" />";
	}

	// Transaction helper methods.
    private static Transaction suspendTransaction() throws PersistenceException
    {
	    try
	    {
    	    Transaction tx = DataAccess.getTransactionManager().getTransaction();
    	    // Returns null when no transaction is bound, which resumeTransaction treats as nothing
    	    // to resume.
    	    if (tx == null)
    	    {
    	        return null;
    	    }
    	    return DataAccess.getTransactionManager().suspend();
    	}
    	catch (Exception exc)
    	{
    	    OUT.log(Level.WARNING,exc.getMessage(),exc);
    		throw new PersistenceException(exc.getMessage());
    	}
    }

    private static void resumeTransaction(Transaction oldTransaction) throws PersistenceException
    {
	    if (oldTransaction != null)
	    {
	    	try
	    	{
	    	    DataAccess.getTransactionManager().resume(oldTransaction);
	    	}
	    	catch (Exception exc)
	    	{
	    	    OUT.log(Level.WARNING,exc.getMessage(),exc);
	    		throw new PersistenceException(exc.getMessage());
	    	}
	    }
    }
    
    /**
     * Returns the last value issued, or the decremented batch start if none has been issued yet. A
     * batch is fetched first when nothing is cached for this helpdesk.
     */
    public Object getCurrentValue()
    {    
    	Long helpdeskId = getHelpdeskID();	
		Long[] genvalues= lastGenVaues.get(name+helpdeskId);
		if(genvalues == null){
			try{
				getNextBatch();
			}catch(PersistenceException pe){
				throw new RuntimeException(pe.getMessage(),pe);
			}
			genvalues=lastGenVaues.get(name+helpdeskId);
		}
		return genvalues[0];
    }
    
    /**
     * Names in the sequence-enabled list reserve one value per database fetch; all others use
     * batchSize.
     */
    public int getBatchSize(){
    	if(isSequenceEnabledTable(name)){
    		return 1;
    	}
    	else{
    		return batchSize;
    	}
    	
    }
    
    public Object getStartValue(){
    	return startValue;
    }
	
   
	
	public Object getMaxValue(){
    	return Long.MAX_VALUE;
    }
    
	public String getName(){
    	return name;
    }
	
	/**
	 * Entries are table.column strings, so only sequences named that way match; the list is built
	 * lazily for each instance.
	 */
	private void loadSequenceEnabledTableList(){
		sequenceEnabledTableList = new ArrayList<String>();
		sequenceEnabledTableList.add("PurchaseRequest.REQUESTID");
		sequenceEnabledTableList.add("WorkOrder.WORKORDERID");
		sequenceEnabledTableList.add("Problem.PROBLEMID");
		sequenceEnabledTableList.add("ChangeDetails.CHANGEID");
		sequenceEnabledTableList.add("Solution.SOLUTIONID");
		sequenceEnabledTableList.add("ProjectDetails.PROJECTID");
		sequenceEnabledTableList.add("MileStoneDetails.MILESTONEID");
		sequenceEnabledTableList.add("TaskDetails.TASKID");
		sequenceEnabledTableList.add("Notification.NOTIFICATIONID");
		sequenceEnabledTableList.add("AuditHistory.AUDITID");
		sequenceEnabledTableList.add("CIRelationships.CIRELATIONSHIPID");
	}
	
	private boolean isSequenceEnabledTable(String sequenceName){
		if(sequenceEnabledTableList == null){
			loadSequenceEnabledTableList();
			
		}
		return sequenceEnabledTableList.contains(sequenceName);
	}
	  
	/**
	 * seqApi is renamed and the MDH name list follows, only after that succeeds. Cached values
	 * stay under the old key, so the next nextValue fetches a fresh batch.
	 */
	public void renameTo(String newName) throws PersistenceException {
		try
    	{
			seqApi.renameSequenceName(name, newName);
    	}
    	catch(DataAccessException dae)
    	{
    		throw new PersistenceException(dae.getMessage(), dae);
    	}
    	// Only a name that was in the MDH list is replaced there; other names leave the list
    	// unchanged.
    	if(seqNamesOfMDHTables.remove(name)){
    		seqNamesOfMDHTables.add(newName);
    	}
    	this.name=newName;
	}
	
	/**
	 * Order of precedence: a helpdesk being created overrides the thread-local one, and the
	 * default helpdesk fills in when neither gives a value. An exception is printed, and whatever
	 * was set so far, possibly null, is returned.
	 */
	private Long getHelpdeskID(){
		Long helpdeskId=null;
		try {
		helpdeskId = MDHThreadLocal.getHelpdesk();
		if (MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
			helpdeskId = MDHSettings.getInstance().getNewHelpDeskId();
		}
		helpdeskId = helpdeskId == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : helpdeskId;
		}catch( Exception e ){
			e.printStackTrace();
		}
		return helpdeskId;
	}
    
	
}
