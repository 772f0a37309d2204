/*
 * Runs a quick-time key sequence while flag 0x10 is set. accept compares key messages with qteKeys
 * in order and sets the static qteFinished. render draws the panel at the player's position and a
 * blinking hint bar. resetState clears the flag, unregisters from Message, resets the index and
 * static results, and sets player flag 0x40 again.
 */
import javax.microedition.lcdui.Graphics;

public final class QteScreen extends Actor {
	public static boolean qteSuccess;
	public static boolean qteFinished;
	int[] qteKeys;
	private int qteIndex;
	String hintText;
	AnimationPlayer panel;

	public QteScreen() {
		this.qteKeys = new int[3];
		setFlag(0x20, true);
		actionIds = new int[]{ 0x02 };
	}

	public final void update() {
		if (!hasFlag(0x10))
			return;
	}

	public final void resetState() {
		if (!hasFlag(0x10))
			return;
		setFlag(0x10, false);
		Message.unregister(this);
		hintText = null;
		panel = null;
		qteIndex = 0;
		GameScreen.updateCamera();
		GameScreen.player.setFlag(0x40, true);
		qteFinished = false;
		qteSuccess = false;
	}

	public final void render() {
		if (!hasFlag(0x10))
			return;
		if (panel != null) {
			panel.tick();
			if (GameScreen.player != null) {
				panel.setPosition(GameScreen.player.screenX, GameScreen.player.screenY);
			}
			panel.paint();
		}

		// blink the bar: white for 5 of every 40 frames
		int pulse = EngineCanvas.frameCount % 40;
		if (pulse <= 4)
			EngineCanvas.graphics.setColor(0xFFFFFF);
		else
			EngineCanvas.graphics.setColor(0);

		TextRenderer tr;
		Graphics gg;
		gg = EngineCanvas.graphics;
		tr = GameScreen.textFont;
		int barHeight = tr.charHeight + 4;
		int barWidth = EngineCanvas.screenWidth;
		// The bar starts at y 38 and is 4 pixels taller than the font, leaving the text drawn at y
		// 40 two pixels of margin.
		gg.fillRect(0, 38, barWidth, barHeight);
		GameScreen.textFont.setColorIndex(17);
		int centerX = EngineCanvas.screenWidth >> 1;
		int anchor = Graphics.HCENTER | Graphics.TOP;
		tr.drawString(gg, hintText, centerX, 40, anchor, true);
	}

	public final boolean accept(Message msg) {
		boolean consumed = true;
		switch (msg.type) {
		case 0x02:
			if (msg.params[0] == 1) {
				if (msg.params[1] == 524288)
					System.out.println("duandian...");
				boolean success = false;
				// A key matches when it shares any bit with the expected key.
				if ((msg.params[1] & qteKeys[qteIndex]) != 0) {
					success = true;
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("\u5904\u7406QTE!!!").append(qteIndex + 1);
					if (qteIndex >= qteKeys.length - 1) {
						qteFinished = true;
					} else {
						qteIndex += 1;
						// A slot of 0 or 1 ends the sequence early: with keys {a, b, 0}, matching
						// b moves to slot 2 and finishes.
						if (qteKeys[qteIndex] <= 1) {
							qteFinished = true;
						}
					}
				}
				// Returns false for a matched key and true otherwise.
				consumed = !success;
			}
			break;
		}
		return consumed;
	}
}
