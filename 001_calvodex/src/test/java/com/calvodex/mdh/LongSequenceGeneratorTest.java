/*
 * Checks LongSequenceGenerator against the helpdesk blocks of MDHSettings. It covers values from
 * one batch and argument checks. It also checks that work orders stay in each helpdesk's blocks
 * while other sequences stay global, that a reset only moves forward, and renaming and removal.
 * Each test leaves the thread in the default helpdesk and clears the batch size property.
 */
package com.calvodex.mdh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.persistence.PersistenceException;

import org.junit.After;
import org.junit.Test;

public class LongSequenceGeneratorTest {

	private final MDHSettings settings = MDHSettings.getInstance();

	private static LongSequenceGenerator generator(String name) throws Exception {
		LongSequenceGenerator generator = new LongSequenceGenerator();
		generator.init(name);
		return generator;
	}

	@After
	public void backToDefaultHelpdesk() {
		MDHThreadLocal.setHelpdesk(null);
		// A leftover batch size would change the batch ends that other tests expect.
		System.clearProperty("SeqGenBatchSize");
	}

	@Test
	public void handsOutValuesFromOneBatch() throws Exception {
		LongSequenceGenerator accounts = generator("AccountDefinition.ORG_ID");
		assertEquals(1L, accounts.nextValue());
		assertEquals(2L, accounts.nextValue());
		assertEquals(3L, accounts.nextValue());
		// Three values have been used of a batch ending at 300.
		assertTrue(accounts.toString().endsWith("CURRENT_VALUE=\"3\" BATCH_END=\"300\" />"));
		System.setProperty("SeqGenBatchSize", "5");
		// With SeqGenBatchSize 5, a new generator shows no value used and a batch ending at 5.
		assertTrue(generator("Configured.ID").toString().endsWith("CURRENT_VALUE=\"0\" BATCH_END=\"5\" />"));
	}

	@Test
	public void refusesEmptyNameAndStartAboveMaximum() throws Exception {
		try {
			generator(" ");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A maximum of -1 lies below the first value, so init refuses it.
			new LongSequenceGenerator() {
				public Object getMaxValue() {
					return -1L;
				}
			}.init("Capped.ID");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void keepsWorkOrdersOfEachHelpdeskInItsOwnBlocks() throws Exception {
		MDHThreadLocal.setHelpdesk(3L);
		LongSequenceGenerator workOrders = generator("WorkOrder.WORKORDERID");
		LongSequenceGenerator accounts = generator("Shared.ID");
		long helpdeskValue = (Long) workOrders.nextValue();
		// One value a fetch: a second generator of the sequence takes the next one.
		assertEquals(helpdeskValue + 1, generator("WorkOrder.WORKORDERID").nextValue());
		assertEquals(helpdeskValue + 2, workOrders.nextValue());
		// Helpdesk 3 owns the block of its first work-order value.
		assertFalse(settings.isAllocatedRangeReached(3L, helpdeskValue, helpdeskValue));
		assertEquals(1L, accounts.nextValue());
		MDHThreadLocal.setHelpdesk(null);
		long defaultValue = (Long) workOrders.nextValue();
		// The default helpdesk, ID 1, owns the block of its own value, which helpdesk 3 does not.
		assertFalse(settings.isAllocatedRangeReached(1L, defaultValue, defaultValue));
		assertTrue(settings.isAllocatedRangeReached(3L, defaultValue, defaultValue));
		// Other sequences stay global: the default helpdesk goes on after helpdesk 3's batch.
		assertEquals(301L, accounts.nextValue());
		MDHThreadLocal.setHelpdesk(2L);
		assertEquals(600L, accounts.getCurrentValue());
	}

	@Test
	public void movesDefaultBatchOutOfBlockItDoesNotOwn() throws Exception {
		LongSequenceGenerator workOrders = generator("WorkOrder.WORKORDERID");
		// After setValue(999) the next value is expected at the first id of a later block, one
		// past a multiple of 1000, in a block the default helpdesk owns.
		workOrders.setValue(999L);
		long value = (Long) workOrders.nextValue();
		assertEquals(1L, value % 1000);
		assertTrue(value > 1000);
		assertFalse(settings.isAllocatedRangeReached(1L, value, value));
		assertEquals(value + 1, workOrders.nextValue());
	}

	@Test
	public void resetMovesOnlyForward() throws Exception {
		LongSequenceGenerator reset = generator("Reset.ID");
		assertEquals(1L, reset.nextValue());
		// Setting 650 returns 651 and moves the batch end to 900.
		assertEquals(651L, reset.setValue(650L));
		assertTrue(reset.toString().endsWith("CURRENT_VALUE=\"651\" BATCH_END=\"900\" />"));
		assertEquals(652L, reset.nextValue());
		// A lower value leaves the sequence where it is.
		assertEquals(652L, reset.setValue(10L));
		assertEquals(653L, reset.nextValue());
		MDHThreadLocal.setHelpdesk(3L);
		// Under helpdesk 3 the reset applies to that helpdesk's values.
		assertEquals(1001L, reset.setValue(1000L));
	}

	@Test
	public void renameGoesOnUnderNewName() throws Exception {
		LongSequenceGenerator renamed = generator("Old.ID");
		assertEquals(1L, renamed.nextValue());
		renamed.renameTo("New.ID");
		assertEquals("New.ID", renamed.getName());
		// The value after 1 under the new name is 301, past the first batch.
		assertEquals(301L, renamed.nextValue());
		try {
			// Renaming onto a name already in use fails.
			generator("Taken.ID").renameTo("New.ID");
			fail();
		} catch (PersistenceException expected) {
		}
	}

	@Test
	public void removedSequenceStartsAgain() throws Exception {
		LongSequenceGenerator removed = generator("Gone.ID");
		removed.nextValue();
		removed.nextValue();
		removed.remove();
		// A new generator of a removed name starts again at 1.
		assertEquals(1L, generator("Gone.ID").nextValue());
	}
}
