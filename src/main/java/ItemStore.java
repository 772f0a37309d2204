import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Static holder for the storage array and the five bags; every method is static and works on the
 * shared arrays, so callers must load or fill them before use.
 */
public final class ItemStore extends Actor {
	// 仓库数据
	public static ValueSnapshot[] items = new ValueSnapshot[49];
	// 背包数据
	public static ValueSnapshot[][] bags = new ValueSnapshot[5][];
	// 各背包的格子数
	private static byte[] slotCounts = new byte[] { 28, 56, 21, 14, 14 };
	private static byte stackLimit;
	private static int currentIndex = -1;
	private static int startSlot;
	// 物品最大堆叠数
	private static byte[] stackLimits = new byte[] { 1, 99, 99, 99, 99 };
	private static boolean flag;

	/**
	 * Places the whole count into the storage array or nothing; a count below 1 or an id without
	 * item data returns false.
	 */
	public static boolean addItem(ValueSnapshot entry) {
		if (entry == null)
			return false;
		int[] values = entry.intValues;
		if (values == null || values.length < 6)
			return false;
		int num = values[2];
		int id = values[1];
		if (num <= 0) {
			new StringBuffer().append("Item 数量 : ").append(num).append("小于1");
			return false;
		}
		int[] temp2 = ItemEntry.getItemData(id);
		if (temp2 == null)
			return false;

		Vector plan = buildPlan(items, entry);
		boolean success = applyPlan(items, plan, entry);
		if (success) {
			String itemName = TextLoader.getText(temp2[10]);
			GameScreen.addMessageLine(new StringBuffer().append("放入仓库：")
					.append(itemName).append("\\1x\\0").append(num).toString(),
					0);
		}
		return success;
	}

	/**
	 * Removing more than the slot holds does nothing. Reaching zero marks the slot with id -1 and
	 * sets flag so compactSlots shifts the later entries up.
	 */
	public static void removeItem(int slot, int count) {
		ValueSnapshot entry = items[slot];
		if (entry == null)
			return;
		int countA = entry.intValues[2];
		if (countA == 0)
			return;
		if ((countA -= count) < 0)
			return;
		int id = entry.intValues[1];
		int[] temp2 = ItemEntry.getItemData(id);
		String itemName = TextLoader.getText(temp2[10]);
		if (countA == 0) {
			flag = true;
			entry.intValues[1] = -1;
		}
		entry.intValues[2] = countA;
		compactSlots(items);
		GameScreen.addMessageLine(new StringBuffer().append("从仓库中取出：")
				.append(itemName).append("\\1x\\0").append(count).toString(), 0);
	}

	/**
	 * Counts only the leading run of filled slots; this relies on compactSlots keeping filled
	 * slots packed at the front.
	 */
	public static int countFilledSlots() {
		int count = 0;
		for (int j = 0, dst = items.length; j < dst; j++) {
			ValueSnapshot s = items[j];
			// 遇到空格子即停止计数
			if (s.intValues[1] <= 0 || s.intValues[2] <= 0) {
				break;
			}
			count++;

		}
		return count;

	}

	/**
	 * Returns -1 for an unknown id or bag, 2 when the last slot is taken and no stack has room, 4
	 * when the needed slots exceed the bag size, and 1 otherwise.
	 */
	public static int queryAddResult(int itemId, int itemCount) {
		if (itemId < 0) {
			return -1;
		}

		int[] data = ItemEntry.getItemData(itemId);
		if (data == null) {
			return -1;
		}
		ValueSnapshot[] array = getBag(itemId);
		if (array == null) {
			return -1;
		} else {

			int a = itemId;
			// 是否可以叠加
			boolean overlaping = false;
			// 检测背包中是否有可叠加的位置,如果有，记录叠加位置索引
			for (int i = 0, dst = array.length; i < dst; i++) {
				int bI = array[i].intValues[1];
				if (bI == a && array[i].intValues[2] < stackLimit) {
					overlaping = true;
					currentIndex = i;
					break;
				}
			}
			int bagLen = array.length;
			if (!overlaping) {
				if (array[bagLen - 1].intValues[1] > 0) {// 最后一个位置有物品，包裹已经满了
					return 2;
				}
				// 需要占用几个空格
				int ch = itemCount / stackLimit;
				if (itemCount % stackLimit != 0) {
					ch += 1;
				}
				// 人物拥有的空格是否能放下物品
				if (ch + 0 > array.length) {
					return 4;
				} else {
					return 1;
				}
			} else {

				int bC = array[currentIndex].intValues[2];
				int rC = itemCount;
				// 叠加的格子未满时
				if (bC < stackLimit) {
					rC = itemCount - (stackLimit - bC);
				}
				// 需要占用的背包位置
				int ch = rC / stackLimit;
				if (rC % stackLimit != 0) {
					ch += 1;
				}

				if (ch + 0 > array.length) {
					return 4;
				} else {
					return 1;
				}

			}

		}
	}

	public static void saveBags(int index) {

		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream buff = new DataOutputStream(bs);

		for (int a = 0; a < 5; a++) {
			int len = bags[a].length;
			// Six shorts per slot at two bytes each, e.g. 28 slots give 28*6*2 = 336 bytes of
			// fixed-size int data ahead of the UTF strings.
			byte[] temp = new byte[len * 6 << 1];
			ByteReader buffer = new ByteReader(temp);
			int i;
			for (int i2 = 0; i2 < len; i2++) {
				int[] values = bags[a][i2].intValues;
				new StringBuffer().append("保存包裹，物品id：")
						.append(values[1]).append(" 数量：").append(values[2])
						.append(" 装备：").append(values[3] == 1);
				String[] temp2 = bags[a][i2].stringValues;
				try {
					if (temp2 != null) {
						if (temp2[0] == null || temp2[0].length() == 0)
							buff.writeUTF("");
						else
							buff.writeUTF(temp2[0]);
					} else
						buff.writeUTF("");
				} catch (Exception e) {
				}
				for (i = 0; i < 6; i++) {
					int value = values[i];
					// Values are cut to 16 bits here, so anything outside the short range is not
					// kept across a save and load.
					buffer.writeShort((short) value);
				}

			}
			// Record layout is the fixed short block first, then one UTF string per slot; loadBags
			// relies on this order to split the record.
			int very = temp.length;
			byte[] bests = bs.toByteArray();
			byte[] over = new byte[very + bests.length];
			System.arraycopy(temp, 0, over, 0, very);
			System.arraycopy(bests, 0, over, very, bests.length);
			// The string stream is shared by all five bags, so it must be reset after each record
			// or the next bag would carry earlier strings.
			bs.reset();
			RecordStorage.save(FrameUtils.concatInt(new StringBuffer()
					.append("GZ-RMSPACK_").append(a).toString(), index), over);
			new StringBuffer().append("背包数据GZ-RMSPACK_INT").append(a)
					.append("保存成功");
		}

	}

	public static void loadBags(int index) {

		int i;
		int i2;
		int i3;
		int[] data = new int[6];
		String[] stringData = new String[1];
		byte[] temp;
		for (i3 = 0; i3 < 5; i3++) {
			String rname = FrameUtils.concatInt(new StringBuffer().append(
					"GZ-RMSPACK_").append(i3).toString(), index);
			temp = RecordStorage.load(rname);
			if (temp != null) {
				ByteReader streamReader = new ByteReader(temp);
				// The bag size comes from slotCounts, not from the record, so the short block is
				// split at slotCounts[i3]*12 bytes and a record saved with a different size would
				// misalign.
				bags[i3] = new ValueSnapshot[slotCounts[i3]];
				int k = bags[i3].length;
				int m = k * 6;
				int scan = m << 1;
				int[] intData = new int[6];
				byte[] bests = new byte[temp.length - scan];
				System.arraycopy(temp, scan, bests, 0, bests.length);
				ByteArrayInputStream bs = new ByteArrayInputStream(bests);
				DataInputStream bf = new DataInputStream(bs);

				for (i2 = 0; i2 < k; i2++) {
					bags[i3][i2] = ValueSnapshot.obtain();
					for (i = 0; i < 6; i++) {
						intData[i] = streamReader.readShort();
					}
					new StringBuffer().append("加载包裹，bao裹：")
							.append(i3).append(" 索引：").append(i2).append(
									" 物品id：").append(intData[1]).append(" 数量：")
							.append(intData[2]).append(" 装备：").append(
									intData[3] == 1);
					bags[i3][i2].setInts(intData, intData.length, true);
					try {
						String o = bf.readUTF();
						if (o != null)
							bags[i3][i2].setStrings(new String[] { o },
									new String[] { o }.length, true);
						else
							bags[i3][i2].setStrings(stringData,
									stringData.length, true);
					} catch (Exception e) {
					}
				}
				bs.reset();
				new StringBuffer().append("背包数据GZ-RMSPACK_").append(i3)
						.append("获取成功");
			} else {
				// A single missing bag record resets all five bags to empty slots, including bags
				// already loaded earlier in this loop.
				for (int bag = 0; bag < 5; bag++) {
					bags[bag] = new ValueSnapshot[slotCounts[bag]];
					for (int j = bags[bag].length - 1; j >= 0; j--) {
						bags[bag][j] = ValueSnapshot.obtain();
						bags[bag][j].setInts(data, data.length, true);

						bags[bag][j].setStrings(stringData, stringData.length,
								true);

					}
				}
			}
		}
	}

	public static void saveStorage() {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream buff = new DataOutputStream(bs);

		int len = items.length;
		// Same layout as the bag records: 49 slots * 6 shorts * 2 bytes = 588 bytes, then the UTF
		// strings.
		byte[] temp = new byte[len * 6 << 1];
		ByteReader buffer = new ByteReader(temp);

		for (int i = 0; i < len; i++) {
			int[] temp2;
			int j;
			temp2 = items[i].intValues;
			String[] stemp = items[i].stringValues;
			try {
				if (stemp != null) {
					if (stemp[0] == null || stemp[0].length() == 0)
						buff.writeUTF("");
					else
						buff.writeUTF(stemp[0]);
				} else
					buff.writeUTF("");
			} catch (Exception e) {
			}
			for (j = 0; j < 6; j++) {
				int value = temp2[j];
				buffer.writeShort((short) value);
			}

		}
		int very = temp.length;
		byte[] bests = bs.toByteArray();
		byte[] over = new byte[very + bests.length];
		System.arraycopy(temp, 0, over, 0, very);
		System.arraycopy(bests, 0, over, very, bests.length);
		bs.reset();
		RecordStorage.save("GZ-RMSSTORAGE", over);
	}

	public static void loadStorage() {
		int i2;
		int i;
		int[] data = new int[6];
		String[] stringData = new String[1];

		String rname = "GZ-RMSSTORAGE";
		byte[] temp = RecordStorage.load(rname);
		int k = items.length;
		if (temp != null) {
			ByteReader streamReader = new ByteReader(temp);
			int m = k * 6;
			int scan = m << 1;
			int[] intData = new int[6];
			// The bytes after the first k*12 are the UTF strings, read one per slot in the same
			// order they were written.
			byte[] bests = new byte[temp.length - scan];
			System.arraycopy(temp, scan, bests, 0, bests.length);
			ByteArrayInputStream bs = new ByteArrayInputStream(bests);
			DataInputStream bf = new DataInputStream(bs);
			for (i2 = 0; i2 < k; i2++) {
				items[i2] = ValueSnapshot.obtain();
				for (i = 0; i < 6; i++) {
					intData[i] = streamReader.readShort();
				}

				items[i2].setInts(intData, intData.length, true);

				try {
					String g = bf.readUTF();
					if (g != null)
						items[i2].setStrings(new String[] { g },
								new String[] { g }.length, true);
					else
						items[i2].setStrings(stringData, stringData.length,
								true);
				} catch (Exception e) {
				}
			}
			bs.reset();

		} else
			for (int j = 0; j < k; j++) {
				items[j] = ValueSnapshot.obtain();
				items[j].setInts(data, data.length, true);
				items[j].setStrings(stringData, stringData.length, true);
			}
	}

	public static void clearBags(int index) {

		if (bags != null) {
			int[] data = new int[6];
			String[] stringData = new String[1];

			// Slots are emptied in place before the record is deleted, so references held
			// elsewhere see the cleared values.
			for (int i2 = bags.length - 1; i2 >= 0; i2--) {
				if (bags[i2] != null) {
					for (int j = bags[i2].length - 1; j >= 0; j--) {
						bags[i2][j].setInts(data, data.length, true);
						bags[i2][j].setStrings(stringData, stringData.length,
								true);
					}
				}
				RecordStorage.delete(FrameUtils.concatInt(new StringBuffer()
						.append("GZ-RMSPACK_").append(i2).toString(), index));
			}
		}
	}

	@Override
	public final boolean accept(Message message) {
		return false;
	}

	public static boolean addItemToBag(ValueSnapshot entry) {
		if (entry == null)
			return false;
		int[] values = entry.intValues;
		if (values == null || values.length < 6)
			return false;
		int num = values[2];
		int id = values[1];
		if (num <= 0) {
			new StringBuffer().append("Item 数量 : ").append(num).append("小于1");
			return false;
		}
		int[] temp2 = ItemEntry.getItemData(id);
		if (temp2 == null)
			return false;
		ValueSnapshot[] array = getBag(id);
		if (array == null) {
			new StringBuffer().append("Item ID : ").append(id).append("超出范围。");
			return false;
		}

		Vector plan = buildPlan(array, entry);
		new StringBuffer().append("add Item ").append(id).append("数量 : ")
				.append(num);
		boolean success = applyPlan(array, plan, entry);
		if (success) {
			String itemName = TextLoader.getText(temp2[10]);
			GameScreen.addMessageLine(new StringBuffer().append(itemName)
					.append("\\1x\\0").append(num).toString(), 1);
		}
		return success;

	}

	/**
	 * Lists the slots that can take this item: empty slots and slots already holding the same id,
	 * each paired with its remaining room. The last element is a one-item array with the total
	 * room, which applyPlan reads first.
	 */
	private static Vector buildPlan(ValueSnapshot[] bagArray,
			ValueSnapshot entryX) {
		int entryX_id = entryX.intValues[1];
		Vector plan = new Vector(3, 1);
		int freeSpace = 0;
		int qualityByID = ItemEntry.getItemQuality(entryX_id);
		int maxStackSize = stackLimits[qualityByID];
		for (int i = 0; i < bagArray.length; i++) {
			ValueSnapshot curr = bagArray[i];
			int currEntryId = curr.intValues[1];
			// 跳过放着其他物品的格子
			if (currEntryId > 0) {
				if (bagArray[i].intValues[1] != entryX.intValues[1])
					continue;
			}

			// For an empty slot the count is taken as zero, so the room is the full stack limit of
			// the item's quality, e.g. 99 for qualities 1 to 4.
			int spaceLeft = maxStackSize - bagArray[i].intValues[2];

			if (spaceLeft > 0) {
				int[] stackInPlan = new int[2];
				stackInPlan[0] = i;
				stackInPlan[1] = spaceLeft;
				plan.addElement(stackInPlan);
				freeSpace += spaceLeft;
			}
		}

		// 最后一项记录可放入的总数
		int[] dummyStack = new int[1];
		dummyStack[0] = freeSpace;
		plan.addElement(dummyStack);

		return plan;
	}

	private static boolean applyPlan(ValueSnapshot[] bagArray, Vector plan,
			ValueSnapshot entryX) {

		int countToAdd = entryX.intValues[2];
		int entryX_id = entryX.intValues[1];
		int[] dummyStack = null;
		int planLength = plan.size();
		dummyStack = (int[]) plan.elementAt(planLength - 1);

		// All-or-nothing: if the total room is less than the count nothing is placed, so a partial
		// add never happens.
		if (dummyStack[0] < countToAdd)
			return false;
		int totalAdded = 0;

		// Stops before the last element, which holds the total room rather than a slot.
		for (int i = 0; i <= planLength - 2; i++) {
			dummyStack = (int[]) plan.elementAt(i);
			int slot = dummyStack[0];
			int roomLeft = dummyStack[1];
			ValueSnapshot slotSnapshot = bagArray[slot];
			// A matching id means the stack grows; otherwise the slot is empty and takes the
			// entry's first two values and a fresh count.
			if (slotSnapshot.intValues[1] == entryX_id) {
				if (countToAdd > roomLeft) {
					slotSnapshot.intValues[2] += roomLeft;
					countToAdd -= roomLeft;
					totalAdded += roomLeft;
				} else {
					slotSnapshot.intValues[2] += countToAdd;
					totalAdded += countToAdd;
					countToAdd = 0;
				}
			} else {
				slotSnapshot.intValues[0] = entryX.intValues[0];
				slotSnapshot.intValues[1] = entryX.intValues[1];
				if (countToAdd > roomLeft) {
					slotSnapshot.intValues[2] = roomLeft;
					countToAdd -= roomLeft;
					totalAdded += roomLeft;
				} else {
					slotSnapshot.intValues[2] = countToAdd;
					totalAdded += countToAdd;
					countToAdd = 0;
				}
			}
			bagArray[slot].setInts(slotSnapshot.intValues,
					slotSnapshot.intValues.length, true);
			bagArray[slot].setStrings(entryX.stringValues,
					entryX.stringValues.length, true);

			if (countToAdd <= 0)
				break;
		}
		if (totalAdded > 0) {
			// Changes to bags[2] send a message with 200 and the item id so listeners can refresh.
			if (bagArray == bags[2]) {
				Message msg = Message.obtain(3, new int[] { 200, entryX_id },
						null, -1, -1);
				Message.dispatch(msg);
			}

		}
		return true;
	}

	// 从包裹中取出
	public static void takeFromSlot(int typeIndex, int count, int slot) {
		if (typeIndex < 0 || slot < 0) {
			return;
		}
		ValueSnapshot[] array = bags[typeIndex];
		if (array == null) {
			return;
		}
		reduceSlot(array, count, slot);
		compactSlots(array);
	}

	// 通过ID从包裹中取出
	public static void removeItemCount(int itemId, int removeCount) {
		if (itemId < 0 || removeCount < 0) {
			return;
		}
		ValueSnapshot[] array = getBag(itemId);
		if (array == null) {
			return;
		}

		Vector locList = new Vector(5, 1);
		int idx;
		int listTotal = 0;
		int bc;
		// Collects matching slots from the end and stops once enough are found, so later stacks
		// are used up before earlier ones.
		for (idx = array.length - 1; idx >= 0; idx--) {

			if (array[idx].intValues[1] == itemId) {
				int bc2 = array[idx].intValues[2];
				listTotal += bc2;
				int[] slotdata = new int[2];
				slotdata[0] = idx;
				slotdata[1] = bc2;
				locList.addElement(slotdata);
				if (listTotal >= removeCount) {
					break;
				}
			}
		}
		if (locList.size() == 0) {
			return;
		}
		if (listTotal < removeCount) {
			return;
		}
		int subtractor;
		// Walks the list back to front, taking each slot's full count until the rest fits in one
		// slot.
		for (bc = locList.size() - 1; bc >= 0; bc--) {
			int[] slotdata2 = (int[]) locList.elementAt(bc);
			if (removeCount < slotdata2[1]) {
				subtractor = removeCount;
			} else {
				subtractor = slotdata2[1];
			}
			reduceSlot(array, subtractor, slotdata2[0]);
			removeCount -= subtractor;
		}
		compactSlots(array);
	}

	public static void takeFromBag(int bagId, int amount, int slotId) {
		ValueSnapshot[] items = bags[bagId];
		reduceSlot(items, amount, slotId);
		compactSlots(items);
	}

	/**
	 * Lowers one slot's count; amounts larger than the count are ignored. Reaching zero sets id to
	 * -1 and flag, but the caller must call compactSlots to close the gap.
	 */
	private static void reduceSlot(ValueSnapshot[] items, int amount, int slot) {
		ValueSnapshot entry = items[slot];
		if (entry == null)
			return;
		int countA = entry.intValues[2];
		if (countA == 0)
			return;
		if ((countA -= amount) < 0)
			return;
		int id = entry.intValues[1];
		int[] temp2 = ItemEntry.getItemData(id);
		String itemName = TextLoader.getText(temp2[10]);
		if (countA == 0) {
			flag = true;
			entry.intValues[1] = -1;
		}

		entry.intValues[2] = countA;
		if ((items == bags[2])) {
			Message msg = Message.obtain(3, new int[] { 200, id }, null, -1, -1);
			Message.dispatch(msg);
		}
		if (amount > 0)
			GameScreen.addMessageLine(new StringBuffer()
					.append(itemName).append("\\1x\\0").append(amount)
					.toString(), 2);

	}

	// 获取某个格子的物品数量
	public static int getSlotCount(int typeIndex, int index) {
		ValueSnapshot temp = bags[typeIndex][index];
		if (temp != null) {
			return temp.intValues[2];
		}
		return 0;
	}

	public static void equipItems(int index2, int index) {
		new StringBuffer().append("卸载装备,包裹位置:").append(index2)
				.append("  加载的装备位置：").append(index);
		ValueSnapshot temp = null;
		if (index2 >= 0) {
			temp = ItemStore.getSlot(0, index2);
			temp.intValues[3] = 0;
		}
		if (index >= 0) {
			temp = ItemStore.getSlot(0, index);
			temp.intValues[3] = 1;
		} else {
			new StringBuffer().append("卸载装备,包裹位置:").append(index2)
					.append("  加载的装备位置：").append(index);
		}
	}

	public static void unequipItem(int index) {
		new StringBuffer().append("卸载装备,包裹位置:").append(index);
		ValueSnapshot temp = ItemStore.getSlot(0, index);
		temp.intValues[3] = 0;
	}

	public static ValueSnapshot getSlot(int typeIndex, int index) {
		if (typeIndex < 0 && typeIndex >= bags.length) {
			return null;
		}
		if (index <= 0 && index >= bags[typeIndex].length) {
			return null;
		}
		return bags[typeIndex][index];
	}

	public static int countItem(int id) {
		if (id < 0) {
			return -1;
		}
		int[] data = ItemEntry.getItemData(id);
		if (data == null) {
			return -1;
		}

		ValueSnapshot[] array = getBag(id);
		if (array == null) {
			return -1;
		}
		int total = 0;
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i].intValues[1] != id) {
				continue;
			}
			total += array[i].intValues[2];

		}
		return total;

	}

	public static int countUsableItem(int id) {
		if (id < 0) {
			return -1;
		}
		int[] data = ItemEntry.getItemData(id);
		if (data == null) {
			return -1;
		}
		ValueSnapshot[] array = getBag(id);
		if (array == null) {
			return -1;
		}
		int total = 0;
		for (int i = array.length - 1; i >= 0; i--) {
			if (array[i].intValues[1] != id) {
				continue;
			}
			total += array[i].intValues[2];
			// An item marked equipped takes one off the usable total.
			if (array[i].intValues[3] == 1) {
				total--;
			}
		}
		return total;
	}

	public static int findLastSlot(int id) {
		if (id < 0) {
			return -1;
		}
		int[] data = ItemEntry.getItemData(id);
		if (data == null) {
			return -1;
		}
		ValueSnapshot[] array = getBag(id);
		if (array == null) {
			return -1;
		}
		int j = array.length;
		for (int i2 = j - 1; i2 >= 0; i2--) {
			int rid = array[i2].intValues[1];
			if (rid == id && array[i2].intValues[2] > 0)
				return i2;

		}
		return -1;

	}

	/**
	 * Runs only when a slot was emptied since the last call. Moves filled slots forward in order,
	 * clears the slots they left, and for bags[0] points the character's equip index at the new
	 * slot of each equipped item.
	 */
	private static void compactSlots(ValueSnapshot[] items) {
		if (!flag)
			return;
		int head = 0;
		CharacterStats character = null;
		int j = items.length;
		if (items == bags[0]) {
			character = ((Battler) GameScreen.player).stats;
		}
		for (int i = 0; i <= j - 1; i++) {
			int id = items[i].intValues[1];
			int count = items[i].intValues[2];
			if (count <= 0 || id < 0)
				continue;
			if (head != i) {
				int[] temp = items[i].intValues;
				String[] stemp = items[i].stringValues;
				if (stemp == null) {
					stemp = new String[1];
				}
				items[head].setInts(temp, temp.length, true);
				items[head].setStrings(stemp, stemp.length, true);
				// Read after setInts copied the values to head but before the source is cleared,
				// so the equip mark is still present.
				if (character != null && items[i].intValues[3] == 1) {
					int equipIndex = ItemEntry.getEquipSlot(id);
					character.equipIds[equipIndex] = head;

				}
				int[] data = new int[6];
				String[] stringData = new String[1];
				stringData[0] = "";
				items[i].setInts(data, data.length, true);
				items[i].setStrings(stringData, stringData.length, true);

			}
			head++;
		}
		// Cleared only after the pass so one call packs every slot emptied since the last one.
		flag = false;
	}

	/**
	 * The item's quality picks both the bag and its stack limit; stackLimit is a static side
	 * effect used by queryAddResult.
	 */
	private static ValueSnapshot[] getBag(int id) {
		int qualityByID = ItemEntry.getItemQuality(id);
		if (qualityByID < 0 && qualityByID >= 5) {
			return null;
		}
		stackLimit = stackLimits[qualityByID];
		return bags[qualityByID];
	}
}
