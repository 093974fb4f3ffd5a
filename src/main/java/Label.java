/**
 * Holds a display text, an optional subtext, a kind narrowed to a byte and an extra int. Each
 * constructor fills more fields, and fields it skips stay null or 0.
 */
public final class Label {

    public String text;
    public String subtext;
    public byte kind;
    public int extra;

    public Label(String text, int kind) {
        this.text = text;
        this.kind = (byte) kind;
    }

    public Label(String text, String subtext, int kind) {
        this.text = text;
        this.subtext = subtext;
        this.kind = (byte) kind;
    }

    public Label(String text, String subtext, int kind, int extra) {
        this.text = text;
        this.subtext = subtext;
        this.kind = (byte) kind;
        this.extra = extra;
    }
}
