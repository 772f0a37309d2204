/*
 * Keeps the warehouse and five item bags as static arrays of slots and moves item counts in and
 * out of them. In each slot's six ints, index 1 is the item id, index 2 the count and index 3 an
 * equipped flag. An item's quality picks both its bag and its stack limit through getBag. Adding
 * runs buildPlan to list slots with room, then applyPlan to fill them in index order. Removing
 * lowers a slot, then compactSlots shifts live slots forward so filled slots stay ahead of empty
 * ones. Each array is saved and loaded as twelve bytes per slot followed by one UTF string per
 * slot; the arrays hold null slots until loadStorage and loadBags fill them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class ItemStore extends Actor {
	// 仓库数据
	public static ValueSnapshot[] items = new ValueSnapshot[49];
	// 背包数据
	public static ValueSnapshot[][] bags = new ValueSnapshot[5][];
	// 各背包的格子数
	private static byte[] slotCounts = new byte[] { 28, 56, 21, 14, 14 };
	/**
	 * Set as a side effect of every getBag call; queryAddResult reads it right after its own
	 * getBag call, so the value always belongs to the item last looked up.
	 */
	private static byte stackLimit;
	/**
	 * Index of the partly filled stack found by the last queryAddResult call that found one; it
	 * stays at its old value otherwise.
	 */
	private static int stackSlot = -1;
	private static int startSlot;
	// 物品最大堆叠数
	private static byte[] stackLimits = new byte[] { 1, 99, 99, 99, 99 };
	/**
	 * Raised when a slot's count reaches zero; compactSlots does nothing unless it is set and
	 * clears it when done.
	 */
	private static boolean slotEmptied;

	/**
	 * Puts an item into the warehouse. The warehouse has no quality split, but buildPlan still
	 * takes the stack limit from the item's quality.
	 */
	public static boolean addItem(ValueSnapshot entry) {
		if (entry == null)
			return false;
		int[] values = entry.intValues;
		if (values == null || values.length < 6)
			return false;
		int num = values[2];
		int id = values[1];
		// A zero or negative count is refused before any slot is touched.
		if (num <= 0) {
			new StringBuffer().append("Item 数量 : ").append(num).append("小于1");
			return false;
		}
		int[] itemData = ItemEntry.getItemData(id);
		if (itemData == null)
			return false;

		Vector plan = buildPlan(items, entry);
		// applyPlan changes nothing and returns false when the total room is below the count, so
		// the add is all or nothing.
		boolean success = applyPlan(items, plan, entry);
		if (success) {
			String itemName = TextLoader.getText(itemData[10]);
			GameScreen.addMessageLine(new StringBuffer().append("放入仓库：")
					.append(itemName).append("\\1x\\0").append(num).toString(),
					0);
		}
		return success;
	}

	/**
	 * Removing more than the slot holds does nothing. Reaching zero marks the slot with id -1 and
	 * sets slotEmptied so compactSlots shifts the later entries up.
	 */
	public static void removeItem(int slot, int count) {
		ValueSnapshot entry = items[slot];
		if (entry == null)
			return;
		int remaining = entry.intValues[2];
		if (remaining == 0)
			return;
		if ((remaining -= count) < 0)
			return;
		int id = entry.intValues[1];
		int[] itemData = ItemEntry.getItemData(id);
		// The name is read while the slot still holds the real id, because reaching zero
		// overwrites the id with -1 below.
		String itemName = TextLoader.getText(itemData[10]);
		if (remaining == 0) {
			slotEmptied = true;
			entry.intValues[1] = -1;
		}
		entry.intValues[2] = remaining;
		compactSlots(items);
		// The message reports the amount taken, not the amount left.
		GameScreen.addMessageLine(new StringBuffer().append("从仓库中取出：")
				.append(itemName).append("\\1x\\0").append(count).toString(), 0);
	}

	/**
	 * Counts from the front and stops at the first empty slot, which gives the number of filled
	 * slots only because compactSlots keeps them packed at the front.
	 */
	public static int countFilledSlots() {
		int count = 0;
		for (int j = 0, length = items.length; j < length; j++) {
			ValueSnapshot slot = items[j];
			// 遇到空格子即停止计数
			if (slot.intValues[1] <= 0 || slot.intValues[2] <= 0) {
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
		// Besides choosing the bag, getBag sets stackLimit, which every division below depends on.
		ValueSnapshot[] array = getBag(itemId);
		if (array == null) {
			return -1;
		} else {

			// 是否可以叠加
			boolean stackable = false;
			// 检测背包中是否有可叠加的位置,如果有，记录叠加位置索引
			for (int i = 0, length = array.length; i < length; i++) {
				int slotId = array[i].intValues[1];
				// The first slot of this id that is below the limit becomes the stack to top up.
				if (slotId == itemId && array[i].intValues[2] < stackLimit) {
					stackable = true;
					stackSlot = i;
					break;
				}
			}
			int bagLen = array.length;
			if (!stackable) {
				// Slots are packed at the front, so an occupied last slot means no empty slot is
				// left.
				if (array[bagLen - 1].intValues[1] > 0) {// 最后一个位置有物品，包裹已经满了
					return 2;
				}
				// 需要占用几个空格
				int slotsNeeded = itemCount / stackLimit;
				if (itemCount % stackLimit != 0) {
					slotsNeeded += 1;
				}
				// 人物拥有的空格是否能放下物品
				if (slotsNeeded > array.length) {
					return 4;
				} else {
					return 1;
				}
			} else {

				// In this branch the stack is always below the limit, so rest is the amount left
				// after topping the stack up.
				int stackCount = array[stackSlot].intValues[2];
				int rest = itemCount;
				// 叠加的格子未满时
				if (stackCount < stackLimit) {
					// Example: limit 99, stack holds 90, adding 120 gives rest 111 and slotsNeeded
					// 2. When the item fits in the stack, rest is negative, slotsNeeded comes out
					// as 0 or 1, and the result is 1.
					rest = itemCount - (stackLimit - stackCount);
				}
				// 需要占用的背包位置
				int slotsNeeded = rest / stackLimit;
				if (rest % stackLimit != 0) {
					slotsNeeded += 1;
				}

				// Both branches compare against the bag's total slot count, not against the number
				// of free slots.
				if (slotsNeeded > array.length) {
					return 4;
				} else {
					return 1;
				}

			}

		}
	}

	/**
	 * Writes one record per bag under a key built from the bag number and index.
	 */
	public static void saveBags(int index) {

		ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
		DataOutputStream textOut = new DataOutputStream(textBytes);

		for (int bag = 0; bag < 5; bag++) {
			int len = bags[bag].length;
			// Six shorts per slot, so 12 bytes per slot; bag 0 with 28 slots gives 336 bytes.
			byte[] shorts = new byte[len * 6 << 1];
			ByteReader writer = new ByteReader(shorts);
			int i;
			for (int slot = 0; slot < len; slot++) {
				int[] values = bags[bag][slot].intValues;
				new StringBuffer().append("保存包裹，物品id：")
						.append(values[1]).append(" 数量：").append(values[2])
						.append(" 装备：").append(values[3] == 1);
				String[] texts = bags[bag][slot].stringValues;
				try {
					// Every slot writes exactly one UTF string, empty when the slot has none, so
					// loading can read one string per slot in order.
					if (texts != null) {
						if (texts[0] == null || texts[0].length() == 0)
							textOut.writeUTF("");
						else
							textOut.writeUTF(texts[0]);
					} else
						textOut.writeUTF("");
				} catch (Exception e) {
				}
				for (i = 0; i < 6; i++) {
					int value = values[i];
					// Each int is cast to short, so only values from -32768 to 32767 survive the
					// round trip.
					writer.writeShort((short) value);
				}

			}
			int shortsLength = shorts.length;
			byte[] textData = textBytes.toByteArray();
			byte[] record = new byte[shortsLength + textData.length];
			System.arraycopy(shorts, 0, record, 0, shortsLength);
			System.arraycopy(textData, 0, record, shortsLength, textData.length);
			// Clearing the text buffer keeps one bag's strings out of the next bag's record.
			textBytes.reset();
			RecordStorage.save(FrameUtils.concatInt(new StringBuffer()
					.append("GZ-RMSPACK_").append(bag).toString(), index), record);
			new StringBuffer().append("背包数据GZ-RMSPACK_INT").append(bag)
					.append("保存成功");
		}

	}

	/**
	 * Rebuilds each bag from its record. The record's short block is read with the same
	 * six-shorts-per-slot layout that saveBags writes.
	 */
	public static void loadBags(int index) {

		int i;
		int slot;
		int bagIndex;
		int[] data = new int[6];
		String[] stringData = new String[1];
		byte[] record;
		for (bagIndex = 0; bagIndex < 5; bagIndex++) {
			String rname = FrameUtils.concatInt(new StringBuffer().append(
					"GZ-RMSPACK_").append(bagIndex).toString(), index);
			record = RecordStorage.load(rname);
			if (record != null) {
				ByteReader reader = new ByteReader(record);
				// The bag size comes from slotCounts, not from the record, so the short block is
				// split at slotCounts[bagIndex]*12 bytes and a record saved with a different size
				// would misalign.
				bags[bagIndex] = new ValueSnapshot[slotCounts[bagIndex]];
				int slotCount = bags[bagIndex].length;
				int textStart = slotCount * 6 << 1;
				int[] intData = new int[6];
				byte[] textData = new byte[record.length - textStart];
				System.arraycopy(record, textStart, textData, 0, textData.length);
				ByteArrayInputStream textBytes = new ByteArrayInputStream(textData);
				DataInputStream textIn = new DataInputStream(textBytes);

				for (slot = 0; slot < slotCount; slot++) {
					bags[bagIndex][slot] = ValueSnapshot.obtain();
					for (i = 0; i < 6; i++) {
						// Reads the next slot's six shorts in the order saveBags wrote them.
						intData[i] = reader.readShort();
					}
					new StringBuffer().append("加载包裹，bao裹：")
							.append(bagIndex).append(" 索引：").append(slot).append(
									" 物品id：").append(intData[1]).append(" 数量：")
							.append(intData[2]).append(" 装备：").append(
									intData[3] == 1);
					bags[bagIndex][slot].setInts(intData, intData.length, true);
					try {
						String text = textIn.readUTF();
						if (text != null)
							bags[bagIndex][slot].setStrings(new String[] { text },
									new String[] { text }.length, true);
						else
							bags[bagIndex][slot].setStrings(stringData,
									stringData.length, true);
					} catch (Exception e) {
					}
				}
				textBytes.reset();
				new StringBuffer().append("背包数据GZ-RMSPACK_").append(bagIndex)
						.append("获取成功");
			} else {
				// A missing record rebuilds all five bags with zeroed slots. Bags loaded earlier
				// in this loop are replaced; later bags still load from their own records.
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

	/**
	 * Saves the 49 warehouse slots as a single record: 588 bytes of shorts, then one UTF string
	 * per slot.
	 */
	public static void saveStorage() {
		ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
		DataOutputStream textOut = new DataOutputStream(textBytes);

		int len = items.length;
		byte[] shorts = new byte[len * 6 << 1];
		ByteReader writer = new ByteReader(shorts);

		for (int i = 0; i < len; i++) {
			int[] values;
			int j;
			values = items[i].intValues;
			String[] texts = items[i].stringValues;
			try {
				if (texts != null) {
					if (texts[0] == null || texts[0].length() == 0)
						textOut.writeUTF("");
					else
						textOut.writeUTF(texts[0]);
				} else
					textOut.writeUTF("");
			} catch (Exception e) {
			}
			for (j = 0; j < 6; j++) {
				int value = values[j];
				writer.writeShort((short) value);
			}

		}
		int shortsLength = shorts.length;
		byte[] textData = textBytes.toByteArray();
		byte[] record = new byte[shortsLength + textData.length];
		System.arraycopy(shorts, 0, record, 0, shortsLength);
		System.arraycopy(textData, 0, record, shortsLength, textData.length);
		textBytes.reset();
		RecordStorage.save("GZ-RMSSTORAGE", record);
	}

	/**
	 * Fills the warehouse from its record, or with zeroed slots when there is none.
	 */
	public static void loadStorage() {
		int slot;
		int i;
		int[] data = new int[6];
		String[] stringData = new String[1];

		byte[] record = RecordStorage.load("GZ-RMSSTORAGE");
		int slotCount = items.length;
		if (record != null) {
			ByteReader reader = new ByteReader(record);
			int textStart = slotCount * 6 << 1;
			int[] intData = new int[6];
			// The bytes after the first slotCount*12 are the UTF strings, read one per slot in the
			// same order they were written.
			byte[] textData = new byte[record.length - textStart];
			System.arraycopy(record, textStart, textData, 0, textData.length);
			ByteArrayInputStream textBytes = new ByteArrayInputStream(textData);
			DataInputStream textIn = new DataInputStream(textBytes);
			for (slot = 0; slot < slotCount; slot++) {
				items[slot] = ValueSnapshot.obtain();
				for (i = 0; i < 6; i++) {
					intData[i] = reader.readShort();
				}

				items[slot].setInts(intData, intData.length, true);

				try {
					String text = textIn.readUTF();
					if (text != null)
						items[slot].setStrings(new String[] { text },
								new String[] { text }.length, true);
					else
						items[slot].setStrings(stringData, stringData.length,
								true);
				} catch (Exception e) {
				}
			}
			textBytes.reset();

		} else
			for (int j = 0; j < slotCount; j++) {
				items[j] = ValueSnapshot.obtain();
				items[j].setInts(data, data.length, true);
				items[j].setStrings(stringData, stringData.length, true);
			}
	}

	/**
	 * Zeroes every slot in place and deletes each bag's record. A bag that is still null skips the
	 * zeroing, but its record is still deleted.
	 */
	public static void clearBags(int index) {

		if (bags != null) {
			int[] data = new int[6];
			String[] stringData = new String[1];

			for (int bag = bags.length - 1; bag >= 0; bag--) {
				if (bags[bag] != null) {
					for (int j = bags[bag].length - 1; j >= 0; j--) {
						bags[bag][j].setInts(data, data.length, true);
						bags[bag][j].setStrings(stringData, stringData.length,
								true);
					}
				}
				RecordStorage.delete(FrameUtils.concatInt(new StringBuffer()
						.append("GZ-RMSPACK_").append(bag).toString(), index));
			}
		}
	}

	/**
	 * Returns false for every message.
	 */
	@Override
	public final boolean accept(Message message) {
		return false;
	}

	/**
	 * Puts an item into the bag its quality selects, using the same plan-then-apply steps as
	 * addItem.
	 */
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
		int[] itemData = ItemEntry.getItemData(id);
		if (itemData == null)
			return false;
		// getBag also sets stackLimit.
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
			String itemName = TextLoader.getText(itemData[10]);
			// The message line uses type 1, while the warehouse methods use 0 and reduceSlot uses
			// 2.
			GameScreen.addMessageLine(new StringBuffer().append(itemName)
					.append("\\1x\\0").append(num).toString(), 1);
		}
		return success;

	}

	/**
	 * Returns entries of [slot, room] for each slot that is empty or holds this id and is below
	 * the limit, in index order, followed by a one-element [total room] entry. Example: limit 99,
	 * slot 3 holds 90, slots 5 and 6 are empty: [3,9], [5,99], [6,99], [207].
	 */
	private static Vector buildPlan(ValueSnapshot[] bagArray,
			ValueSnapshot entry) {
		int itemId = entry.intValues[1];
		Vector plan = new Vector(3, 1);
		int freeSpace = 0;
		int quality = ItemEntry.getItemQuality(itemId);
		int maxStackSize = stackLimits[quality];
		for (int i = 0; i < bagArray.length; i++) {
			ValueSnapshot curr = bagArray[i];
			int currEntryId = curr.intValues[1];
			// 跳过放着其他物品的格子
			if (currEntryId > 0) {
				if (bagArray[i].intValues[1] != entry.intValues[1])
					continue;
			}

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
		int[] totalRoom = new int[1];
		totalRoom[0] = freeSpace;
		plan.addElement(totalRoom);

		return plan;
	}

	/**
	 * Spends the plan in order until the count runs out. With the plan above and 150 to add, slot
	 * 3 gets 9, slot 5 gets 99 and slot 6 gets 42.
	 */
	private static boolean applyPlan(ValueSnapshot[] bagArray, Vector plan,
			ValueSnapshot entry) {

		int countToAdd = entry.intValues[2];
		int itemId = entry.intValues[1];
		int[] planEntry = null;
		int planLength = plan.size();
		// The last plan element is the total room, not a slot.
		planEntry = (int[]) plan.elementAt(planLength - 1);

		if (planEntry[0] < countToAdd)
			return false;
		int totalAdded = 0;

		// Stops at planLength - 2 so the total-room element is never read as a slot.
		for (int i = 0; i <= planLength - 2; i++) {
			planEntry = (int[]) plan.elementAt(i);
			int slot = planEntry[0];
			int roomLeft = planEntry[1];
			ValueSnapshot slotSnapshot = bagArray[slot];
			if (slotSnapshot.intValues[1] == itemId) {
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
				// An empty slot takes the entry's index-0 value and id before its count is set.
				slotSnapshot.intValues[0] = entry.intValues[0];
				slotSnapshot.intValues[1] = entry.intValues[1];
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
			// Every filled slot takes the entry's strings, which must be non-null because their
			// length is read.
			bagArray[slot].setStrings(entry.stringValues,
					entry.stringValues.length, true);

			if (countToAdd <= 0)
				break;
		}
		if (totalAdded > 0) {
			// Changes to bag 2 dispatch a message carrying 200 and the item id.
			if (bagArray == bags[2]) {
				Message msg = Message.obtain(3, new int[] { 200, itemId },
						null, -1, -1);
				Message.dispatch(msg);
			}

		}
		// Reaching this point always returns true, since the room check above already passed.
		return true;
	}

	// 从包裹中取出
	public static void takeFromSlot(int typeIndex, int count, int slot) {
		// Removes an amount from one slot of a chosen bag, then packs the bag.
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

		Vector foundSlots = new Vector(5, 1);
		int idx;
		int listTotal = 0;
		int k;
		// Scans from the last slot back and stops once the found slots hold enough; nothing is
		// removed if they hold too little.
		for (idx = array.length - 1; idx >= 0; idx--) {

			if (array[idx].intValues[1] == itemId) {
				int slotCount = array[idx].intValues[2];
				listTotal += slotCount;
				int[] found = new int[2];
				found[0] = idx;
				found[1] = slotCount;
				foundSlots.addElement(found);
				if (listTotal >= removeCount) {
					break;
				}
			}
		}
		if (foundSlots.size() == 0) {
			return;
		}
		if (listTotal < removeCount) {
			return;
		}
		int taken;
		// Takes from the found slots starting with the one found last, which has the lowest index.
		// Example: slots 5 and 7 hold 99 and 30 and 120 is removed: slot 5 is emptied, slot 7
		// drops to 9.
		for (k = foundSlots.size() - 1; k >= 0; k--) {
			int[] found = (int[]) foundSlots.elementAt(k);
			if (removeCount < found[1]) {
				// Once removeCount reaches zero the remaining slots get amount 0, which changes no
				// count and shows no message.
				taken = removeCount;
			} else {
				taken = found[1];
			}
			reduceSlot(array, taken, found[0]);
			removeCount -= taken;
		}
		compactSlots(array);
	}

	/**
	 * Same as takeFromSlot but checks neither index.
	 */
	public static void takeFromBag(int bagId, int amount, int slotId) {
		ValueSnapshot[] bag = bags[bagId];
		reduceSlot(bag, amount, slotId);
		compactSlots(bag);
	}

	/**
	 * Lowers one slot's count; amounts larger than the count are ignored. Reaching zero sets id to
	 * -1 and slotEmptied, but the caller must call compactSlots to close the gap.
	 */
	private static void reduceSlot(ValueSnapshot[] bag, int amount, int slot) {
		ValueSnapshot entry = bag[slot];
		if (entry == null)
			return;
		int remaining = entry.intValues[2];
		if (remaining == 0)
			return;
		if ((remaining -= amount) < 0)
			return;
		int id = entry.intValues[1];
		int[] itemData = ItemEntry.getItemData(id);
		String itemName = TextLoader.getText(itemData[10]);
		if (remaining == 0) {
			slotEmptied = true;
			entry.intValues[1] = -1;
		}

		entry.intValues[2] = remaining;
		// Bag 2 reports every change through the same message as applyPlan, even when amount is
		// zero.
		if ((bag == bags[2])) {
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
		// A null slot counts as zero.
		ValueSnapshot entry = bags[typeIndex][index];
		if (entry != null) {
			return entry.intValues[2];
		}
		return 0;
	}

	/**
	 * Clears the equipped flag in bag 0 first, then sets it, so passing the same slot for both
	 * leaves it equipped; a negative slot skips that step.
	 */
	public static void equipItems(int unequipSlot, int equipSlot) {
		new StringBuffer().append("卸载装备,包裹位置:").append(unequipSlot)
				.append("  加载的装备位置：").append(equipSlot);
		ValueSnapshot entry = null;
		if (unequipSlot >= 0) {
			entry = ItemStore.getSlot(0, unequipSlot);
			entry.intValues[3] = 0;
		}
		if (equipSlot >= 0) {
			entry = ItemStore.getSlot(0, equipSlot);
			entry.intValues[3] = 1;
		} else {
			new StringBuffer().append("卸载装备,包裹位置:").append(unequipSlot)
					.append("  加载的装备位置：").append(equipSlot);
		}
	}

	public static void unequipItem(int index) {
		new StringBuffer().append("卸载装备,包裹位置:").append(index);
		ValueSnapshot entry = ItemStore.getSlot(0, index);
		entry.intValues[3] = 0;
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

	/**
	 * Sums this id's counts over every slot of its bag, or returns -1 for a negative or unknown
	 * id.
	 */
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

	/**
	 * Like countItem, but takes one off for each slot whose equipped flag is 1. Example: two slots
	 * holding 1 each, one of them equipped, gives 1.
	 */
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
			if (array[i].intValues[3] == 1) {
				total--;
			}
		}
		return total;
	}

	/**
	 * Returns the highest slot index holding this id with a positive count, or -1.
	 */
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
		for (int i = array.length - 1; i >= 0; i--) {
			int rid = array[i].intValues[1];
			if (rid == id && array[i].intValues[2] > 0)
				return i;

		}
		return -1;

	}

	/**
	 * Shifts live slots forward in order with a second index, head, that counts the live slots
	 * seen so far. Example: [A, empty, B, C] becomes [A, B, C, empty]: B moves from 2 to 1, C from
	 * 3 to 2, and each vacated slot is zeroed.
	 */
	private static void compactSlots(ValueSnapshot[] bag) {
		if (!slotEmptied)
			return;
		int head = 0;
		CharacterStats character = null;
		int j = bag.length;
		if (bag == bags[0]) {
			// Only bag 0 has equipped items whose positions the player's stats track.
			character = ((Battler) GameScreen.player).stats;
		}
		for (int i = 0; i <= j - 1; i++) {
			int id = bag[i].intValues[1];
			int count = bag[i].intValues[2];
			if (count <= 0 || id < 0)
				continue;
			if (head != i) {
				int[] values = bag[i].intValues;
				String[] texts = bag[i].stringValues;
				if (texts == null) {
					texts = new String[1];
				}
				bag[head].setInts(values, values.length, true);
				bag[head].setStrings(texts, texts.length, true);
				if (character != null && bag[i].intValues[3] == 1) {
					int equipIndex = ItemEntry.getEquipSlot(id);
					// Points the character's equip slot for this item at the item's new index, so
					// equipping stays linked after the move.
					character.equipIds[equipIndex] = head;

				}
				int[] data = new int[6];
				String[] stringData = new String[1];
				stringData[0] = "";
				bag[i].setInts(data, data.length, true);
				bag[i].setStrings(stringData, stringData.length, true);

			}
			head++;
		}
		slotEmptied = false;
	}

	/**
	 * The item quality indexes both bags and stackLimits; quality 0 allows stacks of 1, the others
	 * 99.
	 */
	private static ValueSnapshot[] getBag(int id) {
		int quality = ItemEntry.getItemQuality(id);
		if (quality < 0 && quality >= 5) {
			return null;
		}
		stackLimit = stackLimits[quality];
		return bags[quality];
	}
}
