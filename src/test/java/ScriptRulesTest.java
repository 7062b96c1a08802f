/*
 * Builds script tasks by hand in TaskScheduler, wakes one and ticks the scheduler to check
 * branches, waits and node gates, reading each result from node statuses. Each test starts with no
 * tasks and fresh nodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of map scripts (TaskScheduler), run on a real game held behind the in-game menu. */
public class ScriptRulesTest {

	@BeforeClass
	public static void aGame() {
		GameHarness.mapZeroBehindTheMenu();
	}

	@Before
	public void noTasks() {
		TaskScheduler.reset();
		UnitTable.initNodes();
	}

	/** Adds a script task: its id, command (1..56 marks that node done), argument, flags and next task. */
	private static Action task(int id, int command, int arg, int flags, int next) {
		Action a = new Action();
		a.targetId = (short) id;
		a.type = (byte) command;
		a.arg = arg;
		a.flags = flags;
		a.nextId = (short) next;
		TaskScheduler.add(a);
		return a;
	}

	private static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			TaskScheduler.tick();
		}
	}

	@Test
	public void aBranchFollowsArgWhenItsNodeIsDoneAndNextOtherwise() {
		// The node a branch or gate looks at is held in flags shifted left by 3: 6 << 3 = 48 means
		// node 6.
		task(1, -5, 2, 6 << 3, 3);
		task(2, 30, -1, 0, -1);
		task(3, 31, -1, 0, -1);
		TaskScheduler.wake(1);
		ticks(2);
		// Node 6 is still open, so the branch took next (task 3), which marked node 31 done while
		// node 30 stayed at 1.
		assertEquals("node 6 open: next", 4, UnitTable.nodes[31].status);
		assertEquals(1, UnitTable.nodes[30].status);
		UnitTable.nodes[6].status = 4;
		TaskScheduler.wake(1);
		ticks(2);
		assertEquals("node 6 done: arg", 4, UnitTable.nodes[30].status);
	}

	@Test
	public void aWaitHoldsTheNextTaskForItsTicks() {
		task(4, -6, 3, 0, 5);
		task(5, 32, -1, 0, -1);
		TaskScheduler.wake(4);
		// A wait of 3: four ticks leave node 32 at 1, and the fifth runs task 5.
		ticks(4);
		assertEquals("still waiting", 1, UnitTable.nodes[32].status);
		ticks(1);
		assertEquals(4, UnitTable.nodes[32].status);
	}

	@Test
	public void aClosedDialogueWhoseNextTaskBranchesToNothingHandsOnNoTask() {
		task(7, -7, 0, 0, 8);
		task(8, -5, -1, 6 << 3, -1);
		TaskScheduler.wake(7);
		// With node 6 open and the branch's next at -1, takeNext(0) returns null.
		assertNull("node 6 open and no next: nothing waits", TaskScheduler.takeNext(0));
	}

	@Test
	public void aTaskGatedOnANodeRunsOnlyOnceTheNodeIsDone() {
		task(6, 33, -1, 34 << 3, -1);
		TaskScheduler.wake(6);
		ticks(5);
		assertEquals(1, UnitTable.nodes[33].status);
		UnitTable.nodes[34].status = 4;
		ticks(1);
		assertEquals(4, UnitTable.nodes[33].status);
	}
}
