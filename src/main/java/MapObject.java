/**
 * A map object from object record type 6: a sprite placed under its layer id, which script
 * commands look up to move, animate, show or hide it. It takes no input.
 */
public final class MapObject extends Actor
{
	/**
	 * The record body is read as the start of an NPC record: unsigned short layer id, short
	 * x, short y, short char_view id (used when >= 0), short sprite id (used otherwise), byte
	 * frame. The caller skips to the record's end, so the rest of it is not read.
	 */
	public static MapObject read(ByteReader in)
	{
		MapObject obj = new MapObject();

		// The fields are read in record order; reading one out of place shifts all later ones.
		obj.setLayerId(in.readUnsignedShort());

		short x = in.readShort();
		short y = in.readShort();
		obj.setPosition(x, y);

		short viewDefId = in.readShort();
		short spriteId = in.readShort();

		int frame = in.readByte();

		if(viewDefId >= 0)
			obj.init(viewDefId, null, frame);
		else
			obj.setViewId(spriteId);

		// The view exists before setFrame picks a frame in it.
		obj.ensureView();
		obj.setFrame(frame, -1);

		// Type 5 only: update() adds it to the draw list each frame.
		obj.actionIds = new int[] {5};
		// Registered only after position, view and frame are set.
		Message.register(obj);
		return obj;
	}

	/**
	 * Flag 4 hides the object (script commands 50 and 51), as it hides an NPC.
	 */
	public final void render()
	{
		// While hidden, the screen position is not updated either.
		if (hasFlag(ACTOR_FLAG_ZSTANDINGBYTRIGGER))
			return;

		updateScreenPos();
		renderSprite();
	}

	public final boolean accept(Message message)
	{
		return false;
	}
}
