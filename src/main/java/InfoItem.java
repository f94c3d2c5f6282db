import javax.microedition.lcdui.StringItem;

/**
 * StringItem with heading
 */
public final class InfoItem extends StringItem {

    /**
     * Creates a new instance with heading
     */
    public InfoItem(String heading, String text) {
        // Label is a single newline. The heading and body are separated by one blank line.
        super("\n", heading + "\n\n" + text);
    }
}
