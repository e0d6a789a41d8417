// Stand-in for the maker's framework kairo.*: a failure of the user-interface layer.
package kairo.android.ui;

public class UiException extends RuntimeException
{
    public UiException(String message)
    {
        super(message);
    }
}
