// Stand-in for the maker's framework kairo.*: a system message box.
package kairo.android.ui;

/**
 * style 0: OK; 2: an error with OK; 3: Yes and No. show() answers ANSWER_OK, ANSWER_YES or
 * ANSWER_NO. The Activity shows boxes by setting host; without a host the box is written to
 * System.out and dismissed (OK, or No for a Yes/No box).
 */
public class MessageBox
{
    public static final int ANSWER_OK = 1;
    public static final int ANSWER_YES = 4;
    public static final int ANSWER_NO = 8;

    public interface Host
    {
        /** Shows box and returns the answer. */
        int show(MessageBox box);
    }

    public static Host host;
    public final int style;
    public final String title;
    public String message = "";

    public MessageBox(int style, String title)
    {
        this.style = style;
        this.title = title;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public int show()
    {
        if(host != null)
            return host.show(this);
        System.out.println("[" + title + "] " + message);
        return style == 3 ? ANSWER_NO : ANSWER_OK;
    }
}
