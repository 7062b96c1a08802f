/**
 * Runs scripted Action tasks through 15 slots. Row 0 of slotTable holds a task index; row 1 holds
 * a state: -3 free, -2 just activated, -1 ready, 0 finished, or a positive tick countdown. add
 * appends tasks to a 128-entry list. activate(id) puts each task whose targetId matches into a
 * free slot as waiting, and each tick promotes waiting slots to ready. A ready task runs through
 * GameScreen.runAction once its unit's status is 4; finished slots are then freed and their nextId
 * activated. All state is static, so the last constructed instance sets it for every caller.
 */
public class TaskScheduler {
  private static final int SLOT_FREE = -3;
  private static final int SLOT_WAIT = -2;
  private static final int SLOT_READY = -1;
  private static final int SLOT_RUN = 0;

  private static GameScreen game;
  private static int[][] slotTable;
  private static int slot;
  private static short nextTask;
  private static int cursor;
  private static int count;
  private static Action[] tasks;

  public TaskScheduler(GameScreen game_) {
    game = game_;
    tasks = new Action[128];
    count = 0;
    slotTable = new int[2][15];
    reset();
  }

  public static void reset() {
    clearSlots();
    clearTasks();
  }

  public static void clearTasks() {
    for (int i = 0; i < 128; i++) {
      tasks[i] = null;
    }
    count = 0;
  }

  // 添加任务
  public static void add(Action task) {
    // There is no bounds check; a 129th task throws ArrayIndexOutOfBoundsException.
    tasks[count++] = task;
  }

  public static void clearSlots() {
    for (int i = 0; i < 15; i++) {
      slotTable[0][i] = SLOT_FREE;
      slotTable[1][i] = SLOT_FREE;
    }
  }

  public static void tick() {
    // Promotion runs first and the loop skips waiting slots, so a task activated during a tick
    // runs no earlier than the next tick.
    for (int i = 0; i < 15; i++) {
      if (slotTable[1][i] == SLOT_WAIT) {
        slotTable[1][i] = SLOT_READY;
      }
    }
    cursor = 0;
    while (cursor < 15) {
      if (slotTable[1][cursor] != SLOT_FREE && slotTable[1][cursor] != SLOT_WAIT) {
        // A countdown of 2 becomes 1, then 0, and is freed and chained in that same pass.
        if (slotTable[1][cursor] > 0) {
          slotTable[1][cursor]--;
        } else if (slotTable[1][cursor] == SLOT_READY) {
          if (UnitTable.nodes[tasks[slotTable[0][cursor]].flags >>> 3].status == 4) {
            game.runAction(tasks[slotTable[0][cursor]], game.resolveSkillTarget(tasks[slotTable[0][cursor]], -1, -1), -1);

            // runAction may set a countdown through setTimer at cursor; only slots still ready
            // become 0 here. Type -7 keeps whatever state it was left in.
            if ((tasks[slotTable[0][cursor]]).type != -7) {
              if (slotTable[1][cursor] == SLOT_READY) {
                slotTable[1][cursor] = SLOT_RUN;
              }
            }
          }
        }
        if (slotTable[1][cursor] == 0) {
          nextTask = tasks[slotTable[0][cursor]].nextId;
          freeSlot(cursor);
          if (nextTask > -1) {
            activate(nextTask);
          }
        }
      }
      cursor++;
    }
  }

  // 激活任务 0，并返回是否存在 -9 类型的任务
  public static boolean isBlocked() {
    // Types -4, -28, -22 and -23 run at once if their unit's status is 4, and chain; a -9 task
    // only sets the result.
    boolean blocked = false;
    activate(0);
    for (int i = 0; i < 15; i++) {
      if (slotTable[0][i] >= 0) {
        if (tasks[slotTable[0][i]].type == -4 || (tasks[slotTable[0][i]]).type == -28 || (tasks[slotTable[0][i]]).type == -22 || (tasks[slotTable[0][i]]).type == -23) {
          if (UnitTable.nodes[tasks[slotTable[0][i]].flags >>> 3].status == 4) {
            game.runAction(tasks[slotTable[0][i]], game.resolveSkillTarget(tasks[slotTable[0][i]], -1, -1), -1);
            nextTask = tasks[slotTable[0][i]].nextId;
            freeSlot(i);
            if (nextTask > -1) {
              activate(nextTask);
            }
          }
        } else if ((tasks[slotTable[0][i]]).type == -9) {
          blocked = true;
        }
      }
    }
    return blocked;
  }

  public static void suspendAll() {
    // Activates every task whose targetId is -2.
    activate(SLOT_WAIT);
  }

  public static boolean allIdle() {
    for (int i = 0; i < 15; i++) {
      // Any occupied slot whose task flags pass checkSkillReady counts as busy.
      if (slotTable[0][i] != SLOT_FREE && game.checkSkillReady(tasks[slotTable[0][i]].flags, 0)) {
        return false;
      }
    }
    return true;
  }

  public static void setTimer(int i) {
    // Writes to the slot that tick or takeNext last pointed cursor at.
    slotTable[1][cursor] = i;
  }

  public static void wake(int task) {
    if (task > -1) {
      activate(task);
    }
  }

  public static Action takeNext(int index) {
    // Frees the slot and activates its successor. cursor moves to the last slot filled, and that
    // task is returned; the result is null when nothing was placed.
    nextTask = tasks[slotTable[0][index]].nextId;
    freeSlot(index);
    if (nextTask > -1) {
      slot = -1;
      activate(nextTask);
      if (slot > -1) {
        cursor = slot;
        return tasks[slotTable[0][cursor]];
      }
    }
    return null;
  }

  public static int currentIndex() {
    return cursor;
  }

  private static void freeSlot(int index) {
    slotTable[0][index] = SLOT_FREE;
    slotTable[1][index] = SLOT_FREE;
  }

  // 激活任务，任务可能阻塞等待，放到 slotTable 里
  private static void activate(int taskId) {
    for (int taskIdx = 0; taskIdx < count; taskIdx++) {
      // Type -1 tasks are never activated.
      if ((tasks[taskIdx].targetId != taskId) || (tasks[taskIdx].type == -1)) {
        continue;
      }
      // A -5 task takes no slot: it activates arg when its unit's status is 4, else nextId.
      if (tasks[taskIdx].type == -5) {
        if (UnitTable.nodes[tasks[taskIdx].flags >>> 3].status == 4) {
          if (tasks[taskIdx].arg != -1) {
            activate(tasks[taskIdx].arg);
          }
        } else if (tasks[taskIdx].nextId != -1) {
          activate(tasks[taskIdx].nextId);
        }
      } else {
        slot = 0;
        // Takes the first free slot; with all 15 taken, the scan runs past the array and throws.
        while (slotTable[1][slot] != SLOT_FREE) {
          slot++;
        }
        slotTable[0][slot] = taskIdx;
        slotTable[1][slot] = SLOT_WAIT;
      }
    }
  }

}
