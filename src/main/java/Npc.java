/*
 * Builds a map NPC from a binary record, then on each update checks whether the player's position
 * lies inside the NPC's hotspot and reacts. On the chapter 0, stage 1 map the NPC is a stage
 * entrance: its frame shows stage progress and entering the hotspot opens a popup with chapter
 * totals. Elsewhere a key press through accept or touching the hotspot through update runs
 * triggerAction, which plays a linked dialog or the NPC's event: a random talk line, a map popup,
 * a menu or a scene change. render draws a stage marker, the sprite, the name label and a task
 * bubble whose icon updateIcon picks from TaskManager.
 */
import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor
{

	public static Npc create(ByteReader in)
	{
		// Fields are read in a fixed order that must match the record layout: layer, position,
		// both view ids, frame, then 21 attributes. A non-negative view definition id wins over
		// the sprite id.
		Npc npc = new Npc();

		npc.setLayerId(in.readUnsignedShort());

        short x = in.readShort();
        short y = in.readShort();
        npc.setPosition(x, y);

        short viewDefId = in.readShort();
        short spriteId = in.readShort();

        int frame = in.readByte();

        if(viewDefId >= 0)
        	npc.init(viewDefId, null, frame);
        else
        	npc.setViewId(spriteId);

        npc.ensureView();

        // attrs is the 22-slot array made by the constructor; the last slot, label height, is
        // filled later by render.
        int attrs[] = npc.attrs;
        attrs[ACTOR_ATTR_HOTSPOT_X] = in.readShort();//trigger area offset
        attrs[ACTOR_ATTR_HOTSPOT_Y] = in.readShort();
        attrs[ACTOR_ATTR_HOTSPOT_W] = in.readShort();//trigger area size
        attrs[ACTOR_ATTR_HOTSPOT_H] = in.readShort();

        attrs[ACTOR_ATTR_TRIGGER_MODE] = in.readByte();
        attrs[ACTOR_ATTR_EVENT_TYPE] = in.readByte();
        attrs[ACTOR_ATTR_EVENT_INDEX] = in.readByte();
        attrs[ACTOR_ATTR_CHAPTER] = in.readByte();
        attrs[ACTOR_ATTR_STAGE] = in.readByte();
        attrs[ACTOR_ATTR_BIRTH_X] = in.readShort();
        attrs[ACTOR_ATTR_BIRTH_Y] = in.readShort();
        attrs[ACTOR_ATTR_BIRTH_DIR] = in.readByte();
        attrs[ACTOR_ATTR_LINK_DIALOG] = in.readShort();
        attrs[ACTOR_ATTR_NPC_ID] = in.readByte();
        attrs[ACTOR_ATTR_REQ_MISSION] = in.readShort();
        attrs[ACTOR_ATTR_REQ_MISSION_STATUS] = in.readByte();
        attrs[ACTOR_ATTR_FLAG] = in.readByte();
        attrs[ACTOR_ATTR_TALK_1] = in.readShort();
        attrs[ACTOR_ATTR_TALK_2] = in.readShort();
        attrs[ACTOR_ATTR_NAME] = in.readShort();
        attrs[ACTOR_ATTR_TALK_ARG] = in.readByte();

        npc.target = GameScreen.player;
        npc.label = TextLoader.getText(attrs[ACTOR_ATTR_NAME]);
        // The record's flag byte is ORed into flags, so a 0 byte sets nothing.
        npc.setFlag(attrs[ACTOR_ATTR_FLAG], true);

        if(GameScreen.isChapter0Stage1())
        {
        	int chapter = attrs[ACTOR_ATTR_CHAPTER];
        	int stage = attrs[ACTOR_ATTR_STAGE];

            StringBuffer sb = new StringBuffer();
            sb.append("npc :").append(npc.layerId).append(" chapter:").append(chapter).append(" stage:").append(stage);

            // the frame shows how far the linked stage has been played
            if(GameScreen.hasStageProgress(chapter, stage))
			{
				// The frame rises by one when the stage has progress and by one more when it is
				// complete, e.g. a record frame of 0 shows as 2 for a finished stage.
				frame++;
                if(GameScreen.isStageComplete(chapter, stage))
                	frame++;
			}
        }
        else
        {
        	int spawn[] = null;
        	// Outside that map, a TaskManager entry for this NPC id overrides position and frame;
        	// a fourth value of 0 marks the NPC as AI, and triggerAction then runs nothing.
        	if((spawn = TaskManager.getPositionInfo(GameScreen.chapter, GameScreen.stage,
        							attrs[ACTOR_ATTR_NPC_ID])) != null)
        	{
        		npc.setPosition(spawn[0], spawn[1]);
        		frame = spawn[2];
        		int flag = spawn[3];
        		npc.setFlag(FLAG_AI_NPC, flag == 0);
        	}

        }

        // The frame is applied last so the adjustments above take effect; -1 is the loop count.
        npc.setFrame(frame, -1);

        // Trigger modes other than key and touch leave actionIds null.
        switch(attrs[ACTOR_ATTR_TRIGGER_MODE])
        {
        default:
        	break;

        case TRIGGER_MODE_KEY:
        	npc.actionIds = new int[] {5, 2};
            break;

        case TRIGGER_MODE_TOUCH:
        	npc.actionIds = new int[] {5};
        	break;
        }

        // Registered only once every field above is set.
        Message.register(npc);
        return npc;
	}


	public Npc()
	{
		// Sized for the 22 slots indexed by the ACTOR_ATTR constants.
		attrs = new int[22];
	}


	public final void render()
	{
		// Draws nothing while the lock flag is set. The screen position is refreshed before any
		// drawing so marker, sprite, label and bubble share it.
		if (hasFlag(ACTOR_FLAG_ZSTANDINGBYTRIGGER))
			return;

		updateScreenPos();

		// The stage marker is drawn behind the sprite and only for events other than plot and cut
		// animation, with a sheet loaded, frame above 0 and a non-zero current animation.
		if(attrs[ACTOR_ATTR_EVENT_TYPE] != ACTOR_EVENT_TYPE_PLOT && attrs[ACTOR_ATTR_EVENT_TYPE] != ACTOR_EVENT_TYPE_CUTANIM
				&& sprite != null && sprite.getSheet() != null
				&& frameIndex > 0)
		{
			AnimationPlayer marker = GameScreen.stageAnim;
			int animation = sprite.getAnimation();
			boolean showMarker = false;
			if(animation != 0 && marker != null)
			{
				showMarker = true;
			}

			if(showMarker)
			{
				marker.startLooping(1);
				marker.setPosition(screenX, screenY);
				marker.paint();
			}
		}

		renderSprite();

		if(label != null)
		{
			// Label height is measured once from the current frame bounds, bottom minus top, and
			// cached; e.g. top -40 and bottom 0 give 40, so the name sits 40 pixels above screenY
			// and the bubble 60 above.
			if(attrs[ACTOR_ATTR_LABEL_HEIGHT] <= 0 && sprite != null)
			{
				int bounds[] = sprite.getFrameInfo(sprite.getAnimation(), sprite.getFrame());
				attrs[ACTOR_ATTR_LABEL_HEIGHT] = bounds[3] - bounds[1];
			}

			GameScreen.textFont.setColorIndex(0);
			GameScreen.textFont.drawString(EngineCanvas.graphics, label ,
										screenX, screenY-attrs[ACTOR_ATTR_LABEL_HEIGHT], Graphics.BOTTOM|Graphics.HCENTER, true);
		}

		if(iconId > 0)
		{
			// The bubble player is made on first need with sheet resource 117 and then reused.
			if(bubble == null)
	    	{
	    		bubble = AnimationPlayer.create();
	    		bubble.setSheet(ResourceLoader.load(117));
	    	}

	    	if(bubble != null)
	    	{
	    		bubble.startLooping(iconId);
	        	bubble.setPosition(screenX, screenY - attrs[ACTOR_ATTR_LABEL_HEIGHT]-20);
	        	bubble.paint();
	    	}
		}
	}


	public final void update()
	{
		// While locked, nothing runs, including the icon update and the bubble tick.
		if (hasFlag(ACTOR_FLAG_ZSTANDINGBYTRIGGER))
			return;

		updateSprite();
		if(GameScreen.isChapter0Stage1())
		{
			if(isTargetInRange(target))
			{
				// targetInside makes the popup open only on the frame the player enters the area.
				if(!targetInside)
				{
					int chapter = attrs[ACTOR_ATTR_CHAPTER];
        			int stage = attrs[ACTOR_ATTR_STAGE];
					StringBuffer sb = new StringBuffer();
					// Without progress, a locked-map notice is shown instead of the chapter
					// totals.
					if(GameScreen.hasStageProgress(chapter, stage))
					{
						sb.append(TextLoader.getText(GameScreen.getChapterTotal(chapter)));
						sb.append("\n");
						sb.append(TextLoader.getText(GameScreen.getChapterLevel(chapter)));
					}
					else
					{
						sb.append("地图未解锁！\n有关联任务未接或任务尚未进行到此程度！");
					}

					// Any open popup is closed first so the new text replaces it.
					GameScreen.closePopup();
					GameScreen.showText(sb.toString(), -1);
					GameScreen.showPopupAt(EngineCanvas.screenWidth >> 1, EngineCanvas.screenHeight - 90, Graphics.TOP|Graphics.HCENTER, false);
				}
				targetInside = true;

			}
			else if(targetInside)
			{
				// Leaving the hotspot closes the popup once and clears the state for the next
				// entry.
				GameScreen.closePopup();
				targetInside = false;
			}
		}
		else if(attrs[ACTOR_ATTR_TRIGGER_MODE] == TRIGGER_MODE_TOUCH
				&& !GameScreen.actorScript.isPlaying() && isTargetInRange(target))
		{
			// Touch mode fires on every update while the player stays inside and no script plays;
			// passing true clears a linked dialog after its first use.
			triggerAction(true);
		}

		updateIcon();
		if(bubble != null)
			bubble.tick();
	}

	private void updateIcon()
    {
    	// With no tasks the icon is cleared. Tasks are scanned from last to first and each
    	// overwrites iconId, so the task at index 0 decides: status 1, 2 and 3 give icons 9, 11
    	// and 10, anything else 0.
    	int npcTasks[] = TaskManager.getNpcTasks(this.attrs[ACTOR_ATTR_NPC_ID]);
		if( npcTasks == null || npcTasks.length == 0)
		{
			iconId = 0;
			return;
		}

		for(int i = npcTasks.length - 1; i >= 0; i--)
		{
        	int taskData[] = TaskManager.getTaskData(npcTasks[i]);
			switch(taskData[14])
			{
			case 1:
				iconId = 9;
				break;
			case 2:
				iconId = 11;
				break;
			case 3:
				iconId = 10;
				break;
			default:
				iconId = 0;
				break;
			}
		}
    }


	public final boolean accept(Message message)
	{
		// Ignores messages while locked. Returns true only when a key press inside the hotspot ran
		// triggerAction and it reported done; actions 101 and 102 open the item info or shop menu
		// at the event index and return false.
		if (hasFlag(ACTOR_FLAG_ZSTANDINGBYTRIGGER))
			return false;

		boolean ret = false;
		switch (message.type)
        {
        default:
            break;

        case 2:// key event
        	if(isTargetInRange(target) && !GameScreen.actorScript.isPlaying())
        	{
        		int keys = message.params[1];
        		switch(message.params[0])
        		{
	                default:
	                    break;

	               case 1:// pressed
	                   // Only presses whose bits meet 0x820 trigger; releases and other states do
	                   // nothing.
	                   if((keys & 0x820) != 0)
	                	   ret = triggerAction(false);
	                   break;

	               case 0:// released
	                   break;
        		}
        	}
        	break;
        case 3:// action event
        	int action = message.params[0];
        	if(action == 101)
        	{
        		GameScreen.appScreen.openAt(GameContext.menusItemInfo, attrs[ACTOR_ATTR_EVENT_INDEX]);
        	}
        	else if(action == 102)
        	{
        		GameScreen.appScreen.openAt(GameContext.menusShop, attrs[ACTOR_ATTR_EVENT_INDEX]);
        	}
            break;
        }

		return ret;
	}

	private boolean triggerAction(boolean auto_reset)
	{
		// Returns false for AI NPCs and for a dialog event with no talk lines, true otherwise. A
		// linked dialog takes priority over the NPC's event.
		if(hasFlag(FLAG_AI_NPC))
			return false;

		// In key mode the player's held keys are released before anything else runs.
		if(attrs[ACTOR_ATTR_TRIGGER_MODE] == TRIGGER_MODE_KEY)
			GameScreen.player.releaseKeys();

		boolean done = true;
		int dialogId = attrs[ACTOR_ATTR_LINK_DIALOG];
		int reqMission = attrs[ACTOR_ATTR_REQ_MISSION];
		// The dialog runs when no mission is required or the required mission's status in task
		// data slot 14 equals the stored one; auto reset and once-only dialogs zero the link, so
		// later triggers fall through to the event.
		if(dialogId > 0)
		{
			if(attrs[ACTOR_ATTR_EVENT_TYPE] == ACTOR_EVENT_TYPE_DIALOG_ONCE)
				auto_reset = true;
			boolean condition = false;
			if(reqMission <= 0)
			{
				condition = true;
			}
			else if(attrs[ACTOR_ATTR_REQ_MISSION_STATUS] == TaskManager.getTaskData(reqMission)[14])
			{
				condition = true;
			}

            if(condition)
			{
				if(auto_reset)
				{
				attrs[ACTOR_ATTR_LINK_DIALOG] = 0;
				}
				GameScreen.actorScript.jumpToActor(dialogId);
			}
		}
		else {

		int npcId = attrs[ACTOR_ATTR_NPC_ID];
		// removeNpcTask runs on every trigger that reaches here, before the event type is checked.
		int npcStatus = TaskManager.removeNpcTask(npcId);
		// Status 1 from TaskManager suppresses the event and only reports done.
		if(npcStatus != 1)
		{
			done = true;
		switch(attrs[ACTOR_ATTR_EVENT_TYPE])
        {
            default:
            	break;

            case ACTOR_EVENT_TYPE_DIALOG:
            	{
            	if(attrs[ACTOR_ATTR_TALK_1] == -1 && attrs[ACTOR_ATTR_TALK_2] == -1)
            	{
            		done = false;
            		break;
            	}

            	// one of the two lines is picked at random; a -1 id gives way to the other line
            	int talks[] = {attrs[ACTOR_ATTR_TALK_1], attrs[ACTOR_ATTR_TALK_2]};
            	if(talks[0] == -1)
            		talks[0] = talks[1];
            	if(talks[1] == -1)
            		talks[1] = talks[0];
            	// Queued message: display action, chosen line id, talk argument, name id and a
            	// trailing 0.
            	int messages[] = {ACTOR_ACTION_DISPLAY_IMG,
            					talks[EngineCanvas.random(0, talks.length)],
            					attrs[ACTOR_ATTR_TALK_ARG],
            					attrs[ACTOR_ATTR_NAME],
            					0};
            	GameScreen.enqueueMessage(messages);
            	}
            	break;

            case ACTOR_EVENT_TYPE_SHOWMAP:
            	GameScreen.showPopup(80,
            					this.key);
            	break;

            case ACTOR_EVENT_TYPE_FAVORLEVELMAP:
            	GameScreen.appScreen.openAt(GameContext.menusCraft, attrs[ACTOR_ATTR_EVENT_INDEX]);
            	break;

        	case ACTOR_EVENT_TYPE_PLOT:
        		{
        			int chapter = attrs[ACTOR_ATTR_CHAPTER];
            		int stage = attrs[ACTOR_ATTR_STAGE];


					// For this entry, while pay switch 1 is on and the game is locked, task 8 at
					// status 4 schedules load 1 instead of starting the scene.
					if(GameScreen.isEntry0To1(chapter, stage) &&
							PurchaseForm.isPaySwitchOn(1) &&
							!GameScreen.gameUnlocked)
					{
						int p[] = TaskManager.getTaskData(8);
						boolean notifyOption = p[14] == 4;

						if(notifyOption)
						{
							GameScreen.scheduleLoad(1);
							break;
						}
					}

					// The scene starts at the stored birth position and direction only with stage
					// progress. On the chapter 0, stage 1 map the reward stats are reset first,
					// and moving into chapter 1 from another chapter requests an auto save.
					if(GameScreen.hasStageProgress(chapter, stage))
					{
						if(GameScreen.isChapter0Stage1())
						{
							StageRewardScreen.resultReady = true;
							StageRewardScreen.resetStats();
						}
						if(GameScreen.chapter != chapter
	        					&& chapter == 1)
							GameScreen.autoSavePending = true;
						GameScreen.startScene(chapter, stage,
            					attrs[ACTOR_ATTR_BIRTH_X],
            					attrs[ACTOR_ATTR_BIRTH_Y],
            					attrs[ACTOR_ATTR_BIRTH_DIR]);
					}
					else
					{
						GameScreen.showText("没解锁！", 1500);
					}

        		}
				break;
            case ACTOR_EVENT_TYPE_CUTANIM:
            	{
            		int chapter = attrs[ACTOR_ATTR_CHAPTER];
            		int stage = attrs[ACTOR_ATTR_STAGE];
            		if(GameScreen.hasStageProgress(chapter, stage))
    					{
            				// With a reward screen, the first trigger starts its stage and clears
            				// HUD flag 16; the scene changes on the same or a later trigger
            				// whenever the reward screen's flag 16 is clear, and beginPlayEnd then
            				// resets.
            				if(GameScreen.rewardScreen != null)
    						{
								// start the cutscene once, then change level when it has finished
								if(!beginPlayEnd)
								{
									beginPlayEnd = true;
									GameScreen.rewardScreen.setFlag(32, true);
									GameScreen.rewardScreen.enterStage(attrs[ACTOR_ATTR_EVENT_INDEX]);
									GameScreen.hudPanel.setFlag(16, false);
								}

								if(!GameScreen.rewardScreen.hasFlag(16))
								{
									if(GameScreen.chapter != chapter
		        									&& chapter == 1)
										GameScreen.autoSavePending = true;
									GameScreen.startScene(chapter, stage,
		            					attrs[ACTOR_ATTR_BIRTH_X],
		            					attrs[ACTOR_ATTR_BIRTH_Y],
		            					attrs[ACTOR_ATTR_BIRTH_DIR]);
									beginPlayEnd = false;
								}

    						}
    						else
    						{
    							if(GameScreen.chapter != chapter
            							&& chapter == 1)
            						GameScreen.autoSavePending = true;
								GameScreen.startScene(chapter, stage,
		            					attrs[ACTOR_ATTR_BIRTH_X],
		            					attrs[ACTOR_ATTR_BIRTH_Y],
		            					attrs[ACTOR_ATTR_BIRTH_DIR]);
    						}

    					}
    					else
    					{
    						GameScreen.showText("没解锁！", 1500);
    					}
            	}
				break;
        }

			}
		else
			done = true;
		}
		return done;
	}

	private boolean isTargetInRange(Actor actor)
	{
		// The player is tested as a single point at its pixel position against the hotspot
		// rectangle offset from the NPC; e.g. an NPC at (100, 50) with offset (-16, -32) and size
		// 32 by 32 gives 84..116 by 18..50. A negative width or height never matches.
		if(actor == null )
			return false;

		if(attrs[ACTOR_ATTR_HOTSPOT_W] < 0 || attrs[ACTOR_ATTR_HOTSPOT_H] < 0)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("zNPC with LayerID ").append(actor.layerId).append(" W,H error");
			return false;
		}

		int SRC_X0 = actor.getX();
    	int SRC_Y0 = actor.getY();
    	int SRC_X1 = SRC_X0;
    	int SRC_Y1 = SRC_Y0;

    	int DST_X0 = getX() + attrs[ACTOR_ATTR_HOTSPOT_X];
    	int DST_Y0 = getY() + attrs[ACTOR_ATTR_HOTSPOT_Y];
    	int DST_X1 = DST_X0 + attrs[ACTOR_ATTR_HOTSPOT_W];
    	int DST_Y1 = DST_Y0 + attrs[ACTOR_ATTR_HOTSPOT_H];

    	return EngineCanvas.rectsOverlap(	SRC_X0, SRC_Y0, SRC_X1, SRC_Y1,
							DST_X0, DST_Y0, DST_X1, DST_Y1);
	}

    /**
     * Task bubble player, created on first draw with a non-zero icon.
     */
    private AnimationPlayer bubble;
	/**
	 * 0 means no bubble is drawn.
	 */
	private int iconId = 0;
	/**
	 * Name text shown above the sprite; null hides it.
	 */
	private String label;
	/**
	 * True between starting the cutscene and changing the scene.
	 */
	private boolean beginPlayEnd = false;
	/**
	 * Set to the player when the NPC is created.
	 */
	private Actor target;
	/**
	 * Whether the player was inside the hotspot on the previous update on the entrance map.
	 */
	private boolean targetInside;

	/**
	 * Action code placed first in the message queued for a talk line.
	 */
	public static final int ACTOR_ACTION_DISPLAY_IMG = 0x0015;

	private static final int ACTOR_ATTR_HOTSPOT_X = 0;
	private static final int ACTOR_ATTR_HOTSPOT_Y = 1;
	private static final int ACTOR_ATTR_HOTSPOT_W = 2;
	private static final int ACTOR_ATTR_HOTSPOT_H = 3;
	private static final int ACTOR_ATTR_TRIGGER_MODE = 4;
	private static final int ACTOR_ATTR_EVENT_TYPE = 5;
	private static final int ACTOR_ATTR_EVENT_INDEX = 6;
	private static final int ACTOR_ATTR_CHAPTER = 7;
	private static final int ACTOR_ATTR_STAGE = 8;
	private static final int ACTOR_ATTR_BIRTH_X = 9;
	private static final int ACTOR_ATTR_BIRTH_Y = 10;
	private static final int ACTOR_ATTR_BIRTH_DIR = 11;
	private static final int ACTOR_ATTR_LINK_DIALOG = 12;
	private static final int ACTOR_ATTR_NPC_ID = 13;
	private static final int ACTOR_ATTR_REQ_MISSION = 14;
	private static final int ACTOR_ATTR_REQ_MISSION_STATUS = 15;
	private static final int ACTOR_ATTR_FLAG = 16;
	private static final int ACTOR_ATTR_TALK_1 = 17;
	private static final int ACTOR_ATTR_TALK_2 = 18;
	private static final int ACTOR_ATTR_NAME = 19;
	private static final int ACTOR_ATTR_TALK_ARG = 20;
	/**
	 * Cached label height, 0 until render measures it.
	 */
	private static final int ACTOR_ATTR_LABEL_HEIGHT = 21;

	private static final int TRIGGER_MODE_KEY = 0;
	private static final int TRIGGER_MODE_TOUCH = 1;

	private static final int ACTOR_EVENT_TYPE_DIALOG = 0;
	private static final int ACTOR_EVENT_TYPE_SHOWMAP = 1;
	private static final int ACTOR_EVENT_TYPE_FAVORLEVELMAP = 2;
	private static final int ACTOR_EVENT_TYPE_PLOT = 3;
	private static final int ACTOR_EVENT_TYPE_CUTANIM = 5;
	private static final int ACTOR_EVENT_TYPE_DIALOG_ONCE = 6;
}
