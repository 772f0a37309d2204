/*
 * Plain stand-in for the phone payment SDK, which cannot be had here: the purchase screen. It only
 * says that the purchase cannot be made here; Back returns to the game canvas with PurchaseForm's
 * count set to the item, and the game then handles the (unpaid) result in GameScreen.onTick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class Launcher {
    public static Form activeForm;

    public static void open(final Canvas returnTo, final int itemId) {
        final Display display = EngineCanvas.getDisplay();
        // "购买" / "此处无法购买。"
        Form form = new PurchaseForm("\u8d2d\u4e70");
        form.append("\u6b64\u5904\u65e0\u6cd5\u8d2d\u4e70\u3002");
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable shown) {
                activeForm = null;
                PurchaseForm.count = itemId;
                if (display != null) {
                    display.setCurrent(returnTo);
                }
            }
        });
        activeForm = form;
        if (display != null) {
            display.setCurrent(form);
        }
    }
}
