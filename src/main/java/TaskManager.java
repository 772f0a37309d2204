/*
 * Keeps quest state in a task table that is loaded lazily from "/task.ini", where each task is an
 * int array whose slots hold its texts, type, condition, target, required count, state, NPC and
 * progress count. buildIndexes maps NPC ids, action types and item ids to comma-joined task ids,
 * and removeNpcTask, updateActions and applyItemProgress use these maps to move tasks through
 * states 1 to 4. refreshAll and buildMessage turn tasks in state 2 or 3 into at most 10 HUD lines.
 * saveProgress and loadProgress store each task's state, NPC and count, plus per-layer position
 * records keyed "chapter-stage-layer", in record storage. All state is static, and reset drops the
 * task table so the next access reads it again from the config.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class TaskManager {

	/**
	 * Maps Integer task id to its int[] row; it is null until ensureLoaded runs and again after
	 * reset.
	 */
	private static Hashtable tasks;
	/**
	 * The three index maps hold a StringBuffer of comma-joined task ids per key, such as "12,40".
	 */
	private static Hashtable npcTasks;
	private static Hashtable actionTasks;
	private static Hashtable itemTasks;
	
	/**
	 * Maps Integer task id to its built HUD text; it is created lazily by buildMessage and holds
	 * at most 10 entries.
	 */
	private static Hashtable messages = null;
	
	private static int mainCount = 0;
	private static int sideCount = 0;
	private static int hiddenCount = 0;
	
	/**
	 * Maps a "chapter-stage-layer" key to {posX, posY, status, aiFlag}.
	 */
	private static Hashtable positions = new Hashtable();
	
	public static void reset() {
		// Dropping the table discards all in-memory states and counts until loadProgress or
		// another load fills them again.
		tasks = null;
		// The indexes are made together by the first buildIndexes, so on the first scene load
		// they do not exist yet and there is nothing to clear.
		if (npcTasks != null) {
			npcTasks.clear();
			actionTasks.clear();
			itemTasks.clear();
		}
		messages = null;
		HudPanel.setScrollLines(null);
	}
	
	private static void ensureLoaded() {
		if (tasks != null) {
			return;
		}
		// Config rows are keyed by task id, which getTaskData looks up with Integer keys.
		tasks = ConfigReader.loadConfig("/task.ini", 0, 0, "TASK", "UTF-8");
	}
	
	public static int[] getTaskData(int taskID) {
		// Returns null for an unknown id, and it needs the table to be loaded first.
		return (int[]) tasks.get(new Integer(taskID));
	}

	// Indexes task ids by NPC (task[15]) and by action or item target (task[9]).
	public static void buildIndexes() {	
		if (tasks == null) {
			ensureLoaded();
		}

		if (npcTasks == null) {
			npcTasks = new Hashtable();
		} else {
			npcTasks.clear();
		}

		if (actionTasks == null) {
			actionTasks = new Hashtable();
		} else {
			actionTasks.clear();
		}

		if (itemTasks == null) {
			itemTasks = new Hashtable();
		} else {
			itemTasks.clear();
		}

		Enumeration enumeration = tasks.keys();
		while (enumeration.hasMoreElements()) {
			Object obj = enumeration.nextElement();
			int[] task = (int[]) tasks.get(obj);
			// Every task is indexed under its NPC, but addToIndex skips the negative NPC value
			// used for tasks that have no NPC.
			addToIndex(npcTasks, ((Integer) obj).intValue(), task[15]);
			int condType;
			// A condition type of 2 indexes by action type, any other positive type indexes by
			// item id, and 0 or below is not indexed.
			if ((condType = task[8]) > 0) {
				if (condType == 2) {
					addToIndex(actionTasks, ((Integer) obj).intValue(), task[9]);
				} else {
					addToIndex(itemTasks, ((Integer) obj).intValue(), task[9]);
				}
			}
		}
	}

	private static void addToIndex(Hashtable index, int taskID, int key) {
		// Negative keys are never indexed. An id added twice is appended twice, because nothing
		// removes duplicates.
		if (key < 0) {
			return;
		}
		StringBuffer buffer;
		if ((buffer = (StringBuffer) index.get(new Integer(key))) == null) {
			index.put(new Integer(key), new StringBuffer().append(taskID));
			return;
		}
		buffer.append(",").append(taskID);
	}

	/**
	 * Parses the stored list back to ints, so "12,40,7" gives {12, 40, 7}. It returns null when
	 * the index was never built or the key has no list.
	 */
	private static int[] getFromIndex(Hashtable index, int key) {
		if (index != null) {
			StringBuffer buffer;
			if ((buffer = (StringBuffer) index.get(new Integer(key))) == null) {
				return null;
			}
			return (int[]) ConfigReader.splitArray(buffer.toString(), 0, ",", 0);
		}
		return null;
	}

	public static int[] getNpcTasks(int npcID) {
		return getFromIndex(npcTasks, npcID);
	}
	
	public static void addNpcTask(int npcID, int taskID) {
		// The argument order differs from addToIndex, whose key is the NPC and whose value is the
		// task id.
		addToIndex(npcTasks, taskID, npcID);
	}

	// Returns -1 if the NPC has no task in state 1, 2 or 3, else 1 for state 1 or 3 and 2 for state 2
	// (the last such task decides). Tasks in state 1 or 3 are taken off the NPC.
	public static int removeNpcTask(int npcID) {
		int result = -1;
		int[] taskIDs;
		if ((taskIDs = getFromIndex(npcTasks, npcID)) == null) {
			return -1;
		}
		for (int i = 0; i < taskIDs.length; i++) {
			int[] task = getTaskData(taskIDs[i]);
			if (task == null) {
				// The loop stops at the first listed id that has no task row, so later ids for
				// this NPC are not checked.
				break;
			}
			int state = task[14];
			// For states 1 and 3 the task id is cut out of the NPC's list, and the key is removed
			// when no ids remain.
			if (state != 0 && state != 2) {
				Integer key = new Integer(npcID);
				StringBuffer indexed = (StringBuffer) npcTasks.get(key);
				if (indexed != null) {
					int[] indexedTasks = (int[]) ConfigReader.splitArray(indexed.toString(), 0, ",", 0);
					npcTasks.remove(key);
					StringBuffer remaining = new StringBuffer();
					for (int m = 0; m < indexedTasks.length; m++) {
						if (indexedTasks[m] != taskIDs[i]) {
							if (remaining.length() > 0) {
								remaining.append(",");
							}
							remaining.append(indexedTasks[m]);
						}
					}
					if (remaining.length() > 0) {
						npcTasks.put(key, remaining);
					}
				}
				new StringBuffer().append("\u628a\u4efb\u52a1\uff1a").append(taskIDs[i]).append(" \u4ecenpc\uff1a").append(npcID).append(" \u53bb\u6389\uff01\uff01");
			}
			switch (state) {
				case 1:
				case 3:
				{
					int dialogID;
					// State 1 starts the dialog task[4] and state 3 the dialog task[11]; a value
					// of 0 or below starts none.
					if ((dialogID = task[state == 1 ? 4 : 11]) > 0) {
						GameScreen.actorScript.jumpToActor(dialogID);
					}
					result = 1;
					break;
				}
				case 2:
					result = 2;
					break;
					
				default:
					break;
			}
		}
		return result;
	}

	public static void updateActions(int actionType) {
		int[] taskIDs;
		if ((taskIDs = getFromIndex(actionTasks, actionType)) == null) {
			return;
		}
		int totalTask;
		if ((totalTask = taskIDs.length) == 0) {
			return;
		}
		for (int i = 0; i < totalTask; i++) {
			int taskID;
			int[] task;
			// Only tasks in state 2 count actions. Reaching the required count exactly, for
			// example 2 to 3 when task[10] is 3, moves the task to state 3.
			if ((task = getTaskData(taskID = taskIDs[i])) != null && task[14] == 2) {
				task[16]++;
				if (task[16] == task[10]) {
					task[14] = 3;
					int dialogID;
					if ((dialogID = task[7]) > 0) {
						GameScreen.actorScript.jumpToActor(dialogID);
					} else if (task[15] < 0) {
						task[14] = 4;
						GameScreen.queueEffect(-1, 2);
						Message.dispatch(Message.obtain(7, new int[]{1, taskID, 4, -1}, null, -1, GameScreen.player.key));
						int finishDialogID;
						if ((finishDialogID = task[11]) > 0) {
							GameScreen.actorScript.jumpToActor(finishDialogID);
						}
					}
				}
			}
		}
		refreshAll();
	}

	// Actions 1 and 3 add the amount, 4 only rechecks the count, 2 subtracts the amount.
	public static boolean applyItemProgress(int itemID, int amount, int action) {
		int[] taskIDs;
		if ((taskIDs = getFromIndex(itemTasks, itemID)) == null)
		{ return false; }
		int totalTask;
		if ((totalTask = taskIDs.length) == 0) {
			return false;
		}
		for (int i = 0; i < totalTask; i++) {
			int taskID = taskIDs[i];
			int[] task = getTaskData(taskID);
			// The state is read before the switch, so the checks below use the state the task had
			// on entry.
			int maxCount = task[10];
			int state = task[14];
			if (task != null) {
				int taskCount = task[16];
				switch (action) {
					case 1:
					case 3: 
						// Cases 1 and 3 fall through into case 4. With count 4, amount 2 and max
						// 5, the count becomes 6, and a task in state 2 moves to state 3.
						taskCount += amount;
					case 4:
						if (state == 2 
								&& taskCount >= maxCount) {
							task[14] = 3;							
							if(action != 3) {
								new StringBuffer().append("@@@@@  action:").append(action).append(" \u4e0d\u662f\u4ece\u6361\u7269\u54c1\u8ddf\u65b0\u4efb\u52a1\u72b6\u6001\u3002 taskID\uff1a").append(taskID).append(" itemID:").append(itemID);
							}
							
							int dialogID;
							// With no reach dialog and no NPC, the task goes straight to state 4,
							// and the finish message is dispatched as in updateActions.
							if ((dialogID = task[7]) <= 0 && task[15] < 0) {
								task[14] = 4;
								GameScreen.queueEffect(-1, 2);
								Message.dispatch(Message.obtain(7, new int[]{1 ,taskID, 4, -1}, null, -1, GameScreen.player.key));
								int finishDialogID;
								if ((finishDialogID = task[11]) > 0) {
								}
							}
						}
						break;
					case 2:
						// Subtraction is clamped at 0. With count 6, amount 3 and max 5, the count
						// becomes 3, which moves a task in state 3 back to state 2.
						if ((taskCount = task[16] - amount) < 0) {
							taskCount = 0;
						}
						if (state == 3 && taskCount < maxCount) {
							task[14] = 2;
						}
						break;
					default:
						break;
				}
				// The count is written back for every action, so an unknown action leaves task[16]
				// unchanged and only the state checks above take effect.
				task[16] = taskCount;
			}
		}
		// Messages are rebuilt after every call, even when no task changed.
		refreshAll();
		return false;
	}

	private static void refreshMessages() {
		if (messages == null) {
			HudPanel.setScrollLines(null);
			return;
		}
		Enumeration enumeration = messages.keys();
		// Ten slots match the cap in buildMessage. Slots that stay null hold no line, and the
		// order follows the Hashtable's key enumeration.
		String[] preText = new String[10];
		while (enumeration.hasMoreElements()) {
			Object key = enumeration.nextElement();
			String text = (String) messages.get(key);
			for (int i = 0; i < preText.length; i++) {
				if (preText[i] == null) {
					preText[i] = text;
					break;
				}
			}
		}
		HudPanel.setScrollLines(preText);
	}
	
	// Rebuilds the messages of tasks in state 2 or 3 and drops those of finished tasks.
	public static void refreshAll() {
		// The first scene (the logo) loads before any hero, so the table may not be loaded yet.
		ensureLoaded();
		Enumeration enumeration = tasks.keys();
		while (enumeration.hasMoreElements()) {
			int taskID;
			int[] task;
			int state;
			// Every state 2 or 3 task is rebuilt, so counts changed since the last build appear in
			// its text.
			if ((state = (task = getTaskData(taskID = ((Integer) enumeration.nextElement()).intValue()))[14]) == 2 || state == 3) {
				buildMessage(taskID);
			} else if (state == 4) {
				Integer key = new Integer(taskID);
				// A continued game has no messages yet for its finished tasks.
				if (messages != null && messages.containsKey(key)) {
					messages.remove(key);
				}
			}
		}
		refreshMessages();
	}
	
	private static void buildMessage(int taskID) {
		StringBuffer buffer = new StringBuffer();
		int[] task;
		int taskType;
		int nameTextID;
		int descTextID;
		int condType;
		int target;
		int maxCount;
		int count;
		// The text is joined from the name, a tag chosen by type (1, 3 or any other), an optional
		// progress part, and the description.
		taskType = (task = getTaskData(taskID))[3];
		nameTextID = task[1];
		descTextID = task[2];
		condType = task[8];
		target = task[9];
		maxCount = task[10];
		count = task[16];
		
		buffer.append("\\0\u4efb\u52a1\uff1a");
		buffer.append(new StringBuffer().append("\\2").append(TextLoader.getText(nameTextID)).append("\\0").toString());
		switch (taskType) {
			case 1:
				buffer.append("\\1[\u4e3b\u7ebf]\\0");
				break;
			case 3:
				buffer.append("\\1[\u9690\u85cf]\\0");
				break;
			default:
				buffer.append("\\1[\u652f\u7ebf]\\0");
				break;
		}
		buffer.append("\uff0c");
		// The progress part "count/max" is shown only when there is a condition and both the
		// target and the required count are positive.
		if (condType != 0 && target > 0 && maxCount > 0) {
			switch (condType) {
				case 1:
					buffer.append("\u7269\u54c1");
					break;
				case 2:
					buffer.append("\u6740\u654c");
					break;
				default:
					break;
			}
			// With count 2 and maxCount 5, the progress part carries 2 and 5 between the format
			// codes.
			buffer.append(new StringBuffer().append("\\6").append(count).append("\\0/\\1").append(maxCount).append("\\0").toString());
			buffer.append("\uff0c");
		}
		buffer.append(TextLoader.getText(descTextID));
		if (messages == null) {
			messages = new Hashtable();
		}
		// Once 10 messages are stored, new task ids are dropped; ids already stored still get
		// their new text.
		if (messages.size() >= 10 && !messages.containsKey(new Integer(taskID))) {
			return;
		}
		messages.put(new Integer(taskID), buffer.toString());
		// The HUD is refreshed after each message is built, so loading many tasks refreshes it
		// many times.
		refreshMessages();
	}
	
	// Rows of {taskID, type, state, order}, sorted by order; also counts the task types.
	public static int[][] getSortedTasks() {
		// Rows are filled from the last index backwards, and each one is written once because
		// there is one row per task.
		int[][] result = new int[tasks.size()][4];
		int index = result.length - 1;
		mainCount = 0;
		sideCount = 0;
		hiddenCount = 0;
		Enumeration enumeration = tasks.keys();
		while (enumeration.hasMoreElements()) {
			int taskID;
			int[] task;
			int taskType = (task = getTaskData(taskID = ((Integer) enumeration.nextElement()).intValue()))[3];
			int state = task[14];
			int order = task[0];
			result[index][0] = taskID;
			result[index][1] = taskType;
			result[index][2] = state;
			result[index][3] = order;
			index--;
			switch (taskType) {
				case 1:
					mainCount++;
					break;
				case 3:
					hiddenCount++;
					break;
				default:
					sideCount++;
					break;
			}
		}
		// This exchange sort puts rows in ascending order. With orders [3,1,2], the first pass
		// gives [1,3,2] and the second gives [1,2,3]. Rows with equal order are also swapped, so
		// their relative order is not kept.
		for (int i = 0; i < result.length; i++) {
			for (int j = i + 1; j < result.length; j++) {
				int t = result[i][3];
				if (t >= result[j][3]) {
					int[] temp = result[i];
					result[i] = result[j];
					result[j] = temp;
				}
			}
		}
		return result;
	}

	public static int getMainCount() {
		return mainCount;
	}

	public static int getSideCount() {
		return sideCount;
	}

	public static int getHiddenCount() {
		return hiddenCount;
	}

	public static void saveProgress(int slot) {
		int count, i;
		if (tasks == null) {
			return;
		}
		// Each task takes 6 bytes, written in this order: short id, byte state, byte NPC, short
		// count. loadProgress reads them back in the same order.
		byte[] dataBuffer = new byte[(count = tasks.size()) * 6];
		ByteReader taskWriter = new ByteReader(dataBuffer);
		Enumeration enumeration = tasks.keys();
		while (enumeration.hasMoreElements()) {
			int taskID;
			int[] task = getTaskData(taskID = ((Integer) enumeration.nextElement()).intValue());
			taskWriter.writeShort(taskID);
			taskWriter.writeByte(task[14]);
			taskWriter.writeByte(task[15]);
			taskWriter.writeShort(task[16]);
		}
		RecordStorage.save(FrameUtils.concatInt("GZ2_TASK", slot), dataBuffer);
		// Each position takes 10 bytes: three key bytes, then shorts posX, posY and status, then a
		// byte aiFlag.
		dataBuffer = new byte[positions.size() * 10];
		ByteReader posWriter = new ByteReader(dataBuffer);
		String splitChar = "-";
		enumeration = positions.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			int[] posInfo = (int[]) positions.get(key);
			// The key is split back into its chapter, stage and layer parts, and each part is
			// written as one byte.
			String[] params = (String[]) ConfigReader.splitArray(key, 0, splitChar, 3);
			StringBuffer keyText = null;
			for (i = 0, count = params.length; i < count; i++) {
				if (keyText == null) {
					keyText = new StringBuffer("actor rms i: ");
				}
				String paramName;
				if (i == 0) {
					paramName = "chapter:";
				} else if (i == 1) {
					paramName = "stage:";
				} else {
					paramName = "layerid:";
				}
				keyText.append(new StringBuffer().append(paramName).append(Integer.parseInt(params[i])).toString());
				posWriter.writeByte(Integer.parseInt(params[i]));
			}
			new StringBuffer().append(keyText.toString()).append(" posx:").append(posInfo[0]).append(" posy:").append(posInfo[1]);
			posWriter.writeShort(posInfo[0]);
			posWriter.writeShort(posInfo[1]);
			posWriter.writeShort(posInfo[2]);
			posWriter.writeByte(posInfo[3]);
		}
		// The key is built here and in loadProgress with StringBuffer, but in clearSavedProgress
		// with concatInt; the three must produce the same name or the record is left behind or
		// never found.
		RecordStorage.save(new StringBuffer().append("GZ-RAIFN").append(slot).toString(), posWriter.data);
	}

	public static void clearSavedProgress(int slot) {
		RecordStorage.delete(FrameUtils.concatInt("GZ2_TASK", slot));
		RecordStorage.delete(FrameUtils.concatInt("GZ-RAIFN", slot));
	}

	public static void loadProgress(int slot) {
		if (tasks == null) {
			ensureLoaded();
		}
		byte[] taskData;
		if ((taskData = RecordStorage.load(FrameUtils.concatInt("GZ2_TASK", slot))) == null) {
			// A new game has no record yet, but binding a quest to an NPC still needs the indexes.
			buildIndexes();
			return;
		}
		ByteReader reader = new ByteReader(taskData);
		// The record is read as length/6 entries of 6 bytes each. State and NPC come back as
		// signed bytes, so a stored NPC of -1 stays -1.
		for (int i = taskData.length / 6 - 1; i >= 0; i--) {
			short taskID = reader.readShort();
			byte state = reader.readByte();
			byte npcID = reader.readByte();
			short count = reader.readShort();
			int[] task;
			// Ids that are in the record but not in the current table are skipped.
			if ((task = getTaskData(taskID)) != null) {
				task[14] = state;
				task[15] = npcID;
				task[16] = count;
			}
			// An id missing from tasks has no message to build.
			if (task != null && (state == 2 || state == 3)) {
				buildMessage(taskID);
			}
		}
		// The indexes are built after the states are restored, so NPC bindings read from the save
		// take effect.
		buildIndexes();
		byte[] posData;
		if ((posData = RecordStorage.load(new StringBuffer().append("GZ-RAIFN").append(slot).toString())) != null) {
			ByteReader posReader = new ByteReader(posData);
			if (positions == null) {
				positions = new Hashtable();
			} else {
				positions.clear();
			}
			int totalLen = posData.length;
			int offset = 0;
			// Reads one 10-byte entry per step, in the field order saveProgress writes.
			for (offset = 0; offset < totalLen; offset += 10) {
				byte chapter = posReader.readByte();
				byte stage = posReader.readByte();
				byte layerID = posReader.readByte();
				short posX = posReader.readShort();
				short posY = posReader.readShort();
				int status = posReader.readShort();
				int aiFlag = posReader.readByte();
				setPositionInfo(chapter, stage, layerID, posX, posY, status, aiFlag);
			}
		}
	}

	public static void setPositionInfo(int chapter, int stage, int layerID, int posX, int posY, int status, int aiFlag) {
		new StringBuffer().append("set info, chapter:").append(chapter).append(" stage:").append(stage).append(" layerid:").append(layerID).append(" posx:").append(posX).append(" posy:")
				.append(posY).append(" anim:").append(status).append(" enableAI:").append(aiFlag == 1);
		
		StringBuffer keyBuilder = new StringBuffer();
		String separator = "-";
		keyBuilder.append(chapter);
		keyBuilder.append(separator);
		keyBuilder.append(stage);
		keyBuilder.append(separator);
		keyBuilder.append(layerID);
		// Chapter 2, stage 5 and layer 7 give the key "2-5-7". getPositionInfo builds keys the
		// same way, and saveProgress splits them on "-".
		String key = keyBuilder.toString();
		int[] posInfo;
		// The first call for a key stores a new array, and later calls overwrite that array in
		// place.
		if ((posInfo = (int[]) positions.get(key)) == null) {
			positions.put(key, new int[]{posX, posY, status, aiFlag});
			return;
		}
		posInfo[0] = posX;
		posInfo[1] = posY;
		posInfo[2] = status;
		posInfo[3] = aiFlag;
	}

	public static int[] getPositionInfo(int chapter, int stage, int layerID) {
		StringBuffer keyBuilder = new StringBuffer();
		String splitChar = "-";
		keyBuilder.append(chapter);
		keyBuilder.append(splitChar);
		keyBuilder.append(stage);
		keyBuilder.append(splitChar);
		keyBuilder.append(layerID);
		// Returns null when no position was set or loaded for this chapter, stage and layer.
		return (int[]) positions.get(keyBuilder.toString());
	}

}
